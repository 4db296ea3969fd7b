/*
 * Dashboard widget that shows the default car's fuel consumption and costs. createView picks a
 * layout sized to the widget's rows and columns. onViewCreated then fills that layout from the
 * data computed for the default car, and registers a one-time pre-draw pass that shifts the small
 * unit labels so they sit level with the large numbers. A click opens ReportsActivity through the
 * host activity, with this widget's request code.
 */
package pridaza.petrol.consumption.widget;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pridaza.petrol.R;
import pridaza.petrol.consumption.CalculatedConsumption;
import pridaza.petrol.consumption.ConsumptionCalculator;
import pridaza.petrol.consumption.FastDb;
import pridaza.petrol.consumption.ReportsActivity;
import pridaza.petrol.consumption.db.model.TableCar;
import pridaza.petrol.consumption.db.model.TableUser;
import pridaza.petrol.dashboard.WidgetFragment;

public class ConsumptionWidget extends WidgetFragment {
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resource;
        // Any size not listed here, for example 3 rows by 1 column, falls through to the 1x1
        // layout.
        if (rows == 3 && cols == 3) {
            resource = R.layout.dash_widget_consumption_3x3;
        } else if (rows == 3 && cols == 2) {
            resource = R.layout.dash_widget_consumption_3x2;
        } else if (rows == 2 && cols == 2) {
            resource = R.layout.dash_widget_consumption_2x2;
        } else if (rows == 2 && cols == 1) {
            resource = R.layout.dash_widget_consumption_2x1;
        } else {
            resource = R.layout.dash_widget_consumption_1x1;
        }
        return inflater.inflate(resource, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final TextView consumption = (TextView) view.findViewById(R.id.consumption);
        consumption.getBaseline();

        // Click listener
        view.setOnClickListener(this);

        final View v = view;
        // Heights and baselines are only known once layout has run, so the margins are adjusted
        // just before the first draw.
        v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                View graph = v.findViewById(R.id.graph);
                // Only layouts that contain the graph view get any of the margin changes below.
                if (graph != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) graph.getLayoutParams();
                    // The bottom margin equals the space under the consumption text's baseline,
                    // for example height 60 and baseline 48 give 12.
                    params.setMargins(
                            params.leftMargin,
                            params.topMargin,
                            params.rightMargin,
                            (consumption.getHeight() - consumption.getBaseline())
                    );

                    TextView eur = (TextView) v.findViewById(R.id.eur);
                    TextView eurLabel = (TextView) v.findViewById(R.id.eur_label);
                    if (eurLabel != null) {
                        RelativeLayout.LayoutParams paramsEur = (RelativeLayout.LayoutParams) eurLabel.getLayoutParams();
                        // The top margin is the eur text's baseline less its text size, plus the
                        // label's height less its own text size. For example (50 − 40) + (20 − 14)
                        // = 16. eur has no null check, so layouts that contain these labels must
                        // also contain it.
                        paramsEur.setMargins(
                                paramsEur.leftMargin,
                                (eur.getBaseline() - (int) eur.getTextSize()) + (eurLabel.getHeight() - (int) eurLabel.getTextSize()),
                                paramsEur.rightMargin,
                                paramsEur.bottomMargin
                        );
                    }

                    // This uses the same formula as the eur label and is also anchored to the eur
                    // view.
                    TextView kmLabel = (TextView) v.findViewById(R.id.km_label);
                    if (kmLabel != null) {
                        RelativeLayout.LayoutParams paramsKm = (RelativeLayout.LayoutParams) kmLabel.getLayoutParams();
                        paramsKm.setMargins(
                                paramsKm.leftMargin,
                                (eur.getBaseline() - (int) eur.getTextSize()) + (kmLabel.getHeight() - (int) kmLabel.getTextSize()),
                                paramsKm.rightMargin,
                                paramsKm.bottomMargin
                        );
                    }

                    TextView kmLabelPer = (TextView) v.findViewById(R.id.km_label_per);
                    if (kmLabelPer != null) {
                        RelativeLayout.LayoutParams paramsKmPer = (RelativeLayout.LayoutParams) kmLabelPer.getLayoutParams();
                        paramsKmPer.setMargins(
                                paramsKmPer.leftMargin,
                                (eur.getBaseline() - (int) eur.getTextSize()) + (kmLabelPer.getHeight() - (int) kmLabelPer.getTextSize()),
                                paramsKmPer.rightMargin,
                                paramsKmPer.bottomMargin
                        );
                    }

                    TextView costs = (TextView) v.findViewById(R.id.costs);
                    TextView costsEur = (TextView) v.findViewById(R.id.costs_eur);
                    // The costs_eur label is anchored to the costs view in the same way.
                    if (costsEur != null) {
                        RelativeLayout.LayoutParams costsEurParams = (RelativeLayout.LayoutParams) costsEur.getLayoutParams();
                        costsEurParams.setMargins(
                                costsEurParams.leftMargin,
                                (costs.getBaseline() - (int) costs.getTextSize()) + (costsEur.getHeight() - (int) costsEur.getTextSize()),
                                costsEurParams.rightMargin,
                                costsEurParams.bottomMargin
                        );
                    }
                }
                // Removing the listener makes the margins run only once, and returning false
                // cancels the current drawing pass.
                v.getViewTreeObserver().removeOnPreDrawListener(this);
                return false;
            }
        });

        // With no default car, nothing is computed and the loader shows the no-cars message
        // instead.
        final TableCar car = FastDb.getDefaultCar(getActivity());
        if (car != null) {
            final TableUser user = FastDb.getUser(getActivity());
            // The totals come from the user's default car id, and user is used without a null
            // check once a car exists.
            final CalculatedConsumption cc = (new ConsumptionCalculator(getActivity(), user.getDefault_car_id()))
                    .getConsumptions();
            // The title is the brand and model name, then a space, then the car's model info.
            String carName = FastDb.getBrandAndModelFromIds(
                    getActivity(),
                    car.getBrand_id(),
                    car.getModel_id()
            ) + " " + car.getModel_info();
            // The total money is rounded to one decimal, so 12.345 becomes 123.45, rounds to 123,
            // and shows as 12.3.
            String sumEur = "" + (float) Math.round(cc.getMoney() * 10) / 10.0f;
            // Cost per 100 km to one decimal: money 50 over 400 km → 0.125 × 1000 = 125 → 12.5.
            // With no km yet, or no money yet for km per money, "/" is shown.
            String per100 = cc.getKms() > 0 ? "" + (float) Math.round(cc.getMoney() / cc.getKms() * 1000) / 10.0f : "/";
            // The average is rounded to two decimals, so 6.789 becomes 678.9, rounds to 679, and
            // shows as 6.79.
            String avg = "" + (float) Math.round(cc.getAverage() * 100) / 100.0f;
            // For km per unit of money, 400 km over 50 gives 8, times 10 gives 80, which shows as
            // 8.0.
            String perEur = cc.getMoney() > 0 ? "" + (float) Math.round(cc.getKms() / cc.getMoney() * 10) / 10.0f : "/";

            TextView consumptionTv = (TextView) view.findViewById(R.id.consumption);
            // Each TextView is optional because the smaller layouts leave some of them out, so a
            // missing view is skipped.
            if (consumptionTv != null) {
                consumptionTv.setText(avg);
            }

            TextView titleTv = (TextView) view.findViewById(R.id.title);
            if (titleTv != null) {
                titleTv.setText(carName);
            }

            TextView costsTv = (TextView) view.findViewById(R.id.costs);
            if (costsTv != null) {
                costsTv.setText(sumEur);
            }

            TextView eurTv = (TextView) view.findViewById(R.id.eur);
            if (eurTv != null) {
                eurTv.setText(per100);
            }

            TextView eurperTv = (TextView) view.findViewById(R.id.eur_per);
            if (eurperTv != null) {
                eurperTv.setText(perEur);
            }
        } else {
            getLoader().showMessage(R.string.consumption_widget_no_cars, false);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), ReportsActivity.class);
        // The host activity starts the reports screen, so it is the host that receives the result
        // for getRequest().
        getActivity().startActivityForResult(intent, getRequest());
    }
}
