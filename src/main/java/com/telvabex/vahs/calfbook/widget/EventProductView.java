/*
 * Shows one product row with its name, units, site, withdrawal period and dose, and a remove icon
 * that passes this view to the listener. updateProduct stores the product and then either shows a
 * given quantity or derives one from a weight through calculateQuantity. getQuantity returns
 * whichever quantity was last set.
 */
package com.telvabex.vahs.calfbook.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Product;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class EventProductView extends LinearLayout {

    public interface EventProductViewListenter {
        public void onRemoveEventProduct(EventProductView eventProductView);
    }

    private final EventProductViewListenter mListener;

    private Product mProduct;
    private Integer mQuantity;

    private TextView mDrugName;
    private TextView mDrugAmount;
    private TextView mDrugUnits;
    private TextView mDrugSite;
    private TextView mDrugWithdrawal;
    private ImageView mDrugRemove;

    public EventProductView(Context context, EventProductViewListenter listener) {
        super(context);

        mListener = listener;

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_treatment_drug, this);

        mDrugName = (TextView) view.findViewById(R.id.drugName);
        mDrugAmount = (TextView) view.findViewById(R.id.drugAmount);
        mDrugUnits = (TextView) view.findViewById(R.id.drugUnits);
        mDrugSite = (TextView) view.findViewById(R.id.drugSite);
        mDrugWithdrawal = (TextView) view.findViewById(R.id.drugWithdrawal);
        mDrugRemove = (ImageView) view.findViewById(R.id.drugRemove);

        mDrugRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRemoveEventProduct(EventProductView.this);
            }
        });
    }

    public void updateProduct(Product product, Integer quantity, String weight) {
        mProduct = product;

        mDrugName.setText(product.getName());
        mDrugUnits.setText(product.getUnits());
        mDrugSite.setText(product.getSite());
        // A withdrawal of 0 shows "none"; any other value, e.g. 28, shows "28 days".
        mDrugWithdrawal.setText(product.getWithdrawal() == 0 ? "none" : product.getWithdrawal() + " days");

        if(quantity == null) {
            calculateQuantity(weight);
        } else {
            mQuantity = quantity;
            mDrugAmount.setText(mQuantity == null ? "..." : mQuantity.toString());
        }
    }

    /**
     * Needs updateProduct to have set the product first. With a base weight of 0 the dose is the
     * units base rounded half up; with an empty weight it is null and "..." is shown. Otherwise
     * weight over base weight is rounded to two significant digits, multiplied by the units base
     * and rounded to a whole number. For example, weight 333, base weight 100 and units base 2
     * give 3.33, then 3.3, then 6.6, then 7. A weight that is not an integer makes parseInt throw.
     */
    public void calculateQuantity(String weight) {
        /*
        Quantity = ((weight / base Weight) * (units base)
        */
        if(mProduct.getBaseWeight() == 0) {
            mQuantity = mProduct.getUnitsBase().setScale(0, RoundingMode.HALF_UP).intValue();
        } else if (!weight.isEmpty()) {
            int w = Integer.parseInt(weight);
            BigDecimal weightRatio = new BigDecimal((double)w / mProduct.getBaseWeight(), new MathContext(2, RoundingMode.HALF_UP));
            mQuantity = mProduct.getUnitsBase().multiply(weightRatio).setScale(0, RoundingMode.HALF_UP).intValue();
        } else  {
            mQuantity = null;
        }

        mDrugAmount.setText(mQuantity == null ? "..." : mQuantity.toString());
    }

    public Product getProduct() {
        return mProduct;
    }

    public Integer getQuantity() {
        return mQuantity;
    }

}
