/*
 * Spinner adapter that shows the names array and turns a chosen position into a code by indexing
 * the codes array, so position 2 shows names[2] and yields codes[2].
 */
package pridaza.petrol.prevozi;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Shows country names and gives the code at the same position. Both arrays must be index-aligned.
 */
public class CountriesAdapter extends ArrayAdapter<String>
{
    private String[] mCodes;

    public CountriesAdapter(Context context, String[] names, String[] codes)
    {
        super(context, android.R.layout.simple_spinner_item, names);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCodes = codes;
    }

    public String getCountryCode(int position)
    {
        return mCodes[position];
    }
}
