/*
 * Spinner adapter listing the person counts 1 through count as localized plural labels, so a
 * spinner position maps to a head count without a lookup table.
 */
package pridaza.petrol.prevozi;

import android.content.Context;
import android.widget.ArrayAdapter;

import pridaza.petrol.R;

/**
 * Offers 1 to count persons. The item id is the number of persons.
 */
public class PersonsAdapter extends ArrayAdapter<String>
{
    public PersonsAdapter(Context context, int count)
    {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int i = 1; i <= count; i++)
        {
            add(context.getResources().getQuantityString(R.plurals.numberOfPeople, i, i));
        }
    }

    @Override
    public long getItemId(int position)
    {
        // Position 0 holds the label for 1 person, so the id is always one more than the position.
        return position + 1;
    }
}
