/*
 * Base for event editors that carry a protocol and a list of product rows. onCreate loads
 * protocols of the subclass's type and all non-deleted products. onViewCreated wires the protocol
 * spinner, the add-drug button and the weight watcher. onStart attaches the protocol listener that
 * rebuilds the rows. bind fills the widgets from an Event. unbind reconciles the event's
 * EventProduct list with the rows, pairing them by position in mProductViews.
 */
package com.telvabex.vahs.calfbook.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.telvabex.vahs.calfbook.CalfBookHelper;
import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.Animal;
import com.telvabex.vahs.calfbook.db.Event;
import com.telvabex.vahs.calfbook.db.EventProduct;
import com.telvabex.vahs.calfbook.db.History;
import com.telvabex.vahs.calfbook.db.Product;
import com.telvabex.vahs.calfbook.db.Protocol;
import com.telvabex.vahs.calfbook.db.ProtocolProduct;
import com.telvabex.vahs.calfbook.widget.EventProductView;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class EventProductDetailFragment extends EventDetailFragment implements EventProductView.EventProductViewListenter {

    /**
     * Shared with subclasses, which read them in bind, unbind and validation.
     */
    protected Spinner mProtocolSpinner;
    protected EditText mWeightField;

    private Button mAddDrugButton;
    private ViewGroup mInsertPoint;
    private ArrayAdapter<Protocol> mProtocolAdapter;
    /**
     * Rows in the order they were added. mInsertPoint shows the same rows sorted by name, and
     * unbind pairs rows with products in this list's order.
     */
    private List<EventProductView> mProductViews;
    private List<Product> mProductList;
    /**
     * Parallel to mProductList: index i of each names the same product, which showDrugPicker
     * relies on.
     */
    private String[] mProductNames;

    protected abstract String getProtocolType();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fetch value lists
        RuntimeExceptionDao<Product, Long> productDao = mActivityListener.getDbHelper().getCachedDao(Product.class);
        RuntimeExceptionDao<Protocol, Long> protocolDao = mActivityListener.getDbHelper().getCachedDao(Protocol.class);

        mProtocolAdapter = new ArrayAdapter<>(getActivity(), R.layout.item_simple_spinner);
        mProtocolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Position 0 is an empty-named protocol meaning none. Choosing it clears the rows, and
        // subclasses compare against it in validation.
        mProtocolAdapter.add(new Protocol(""));
        try {
            mProtocolAdapter.addAll(protocolDao.queryBuilder().orderBy("name", true).where()
                    .eq("type", getProtocolType()).and().eq("deleted", false).query());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        try {
            // The product list is loaded once per fragment creation; products added later stay out
            // of it until the fragment is recreated.
            mProductList = productDao.queryBuilder().orderBy("name", true).where().eq("deleted", false).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        mProductNames = new String[mProductList.size()];
        for (int i = 0; i < mProductList.size(); i++) {
            mProductNames[i] = mProductList.get(i).getName();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These fields are set here before super.onViewCreated runs at the end, so the superclass
        // sees the widgets and mProductViews already in place.
        mProtocolSpinner = (Spinner)view.findViewById(R.id.protocolField);
        mWeightField = (EditText)view.findViewById(R.id.weightField);

        mAddDrugButton = (Button)view.findViewById(R.id.addDrugButton);
        mInsertPoint = (ViewGroup)view.findViewById(R.id.insertionPoint);

        // set default UI state
        mAddDrugButton.setVisibility(View.GONE);

        mProductViews = new ArrayList<>();

        // define on change listeners
        // protocol spinner selection loads the protocol's products
        mProtocolSpinner.setTag(R.id.spinnerState, true); // initial state is selected
        mProtocolSpinner.setAdapter(mProtocolAdapter);
        mAddDrugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showDrugPicker();
            }
        });
        // weight field change causes products quantities to recalculate
        mWeightField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                for (EventProductView view : mProductViews) {
                    // Each row recomputes its quantity from the raw weight text, which may be
                    // empty.
                    view.calculateQuantity(s.toString());
                }
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The listener is attached in onStart, after the view and its spinner state exist.
        mProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                if ((boolean)mProtocolSpinner.getTag(R.id.spinnerState)) {
                    mProtocolSpinner.setTag(R.id.spinnerState, false);
                } else {
                    Protocol protocol = (Protocol) parent.getItemAtPosition(position);
                    if (protocol.getId() != null) {
                        // A protocol with an id replaces all rows with its products. The
                        // placeholder, whose id is null, takes the else branch and clears them.
                        onProtocolSelected(protocol);
                        mAddDrugButton.setVisibility(View.VISIBLE);
                    } else {
                        // clear event products view
                        mInsertPoint.removeAllViews();
                        mProductViews.clear();

                        mAddDrugButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {

            }
        });
    }

    /**
     * Rebuilds the rows from scratch, so rows added or removed by hand are lost when the protocol
     * changes.
     */
    protected void onProtocolSelected(final Protocol protocol) {
        mInsertPoint.removeAllViews();
        mProductViews.clear();
        for (ProtocolProduct protocolProduct : protocol.getProducts()) {
            // Each protocol product is replaced by the equal instance held in mProductList. A
            // product flagged deleted since is not in that list and gets no row.
            int index = mProductList.indexOf(protocolProduct.getProduct());
            if (index >= 0) {
                // A null quantity means no stored amount; the row works from the current weight
                // text instead.
                addProduct(mProductList.get(index), null);
            }
        }
    }

    private void addProduct(Product product, Integer quantity) {
        // work out where to put them
        // find product alphabetically before

        // find where to insert
        int insertionIndex = 0;
        // insertionIndex counts the rows whose name sorts before the new one, using case-sensitive
        // String.compareTo. For example, with rows "Bravo" and "Delta", adding "Charlie" gives
        // index 1. Equal names are not counted, so a duplicate goes above the existing row.
        for (EventProductView eventProductView : mProductViews) {
            if (eventProductView.getProduct().getName().compareTo(product.getName()) < 0) {
                insertionIndex++;
            }
        }

        // This fragment is the row's listener, so a removal from the row comes back to
        // onRemoveEventProduct.
        EventProductView productView = new EventProductView(getActivity(), this);
        productView.updateProduct(product, quantity, mWeightField.getText().toString());

        // The row is appended to the list even though it is displayed at insertionIndex.
        mProductViews.add(productView);
        mInsertPoint.addView(productView, insertionIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showDrugPicker() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Select product")
                .setItems(mProductNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // which indexes mProductList directly because mProductNames is parallel to
                        // it.
                        Product product = mProductList.get(which);
                        addProduct(product, null);
                    }
                })
                .show();
    }

    @Override
    public void bind(final Event event) {
        setEventDate(event.getDate());
        // A Protocol built from the stored name is the value the spinner is set to.
        CalfBookHelper.setSpinnerValue(mProtocolSpinner, new Protocol(event.getProtocolName()));
        if (CalfBookHelper.getSpinnerValue(mProtocolSpinner) != null) {
            mAddDrugButton.setVisibility(View.VISIBLE);
        } else {
            mAddDrugButton.setVisibility(View.GONE);
        }

        // set view based on event products
        for (EventProduct eventProduct : event.getEventProducts()) {
            // Soft-deleted products get no row, so unbind treats their slots like any other
            // existing product.
            if (!eventProduct.isDeleted()) {
                addProduct(eventProduct.getProduct(), eventProduct.getQuantity());
            }
        }
    }

    @Override
    public List<History> unbind(final Event event, final Animal animal) {
     event.setDate(getEventDate());
        Protocol protocol = CalfBookHelper.getSpinnerValue(mProtocolSpinner);
        if (protocol != null) {
            event.setProtocolName(protocol.getName());
            event.setDiagnosis(protocol.getDiagnosis());
        } else {
            event.setProtocolName(null);
            event.setDiagnosis(null);
        }

        // update event products
        Iterator<EventProductView> productViewIterator = mProductViews.iterator();
        Iterator<EventProduct> eventProductIterator = event.getEventProducts().iterator();
        while (eventProductIterator.hasNext()) {
            EventProduct eventProduct = eventProductIterator.next();

            // dirty this product
            eventProduct.setDirty(true);

            if (productViewIterator.hasNext()) {
                // update from ui and unmark for deletion
                EventProductView productView = productViewIterator.next();
                eventProduct.setProduct(productView.getProduct());
                eventProduct.setQuantity(productView.getQuantity());
                eventProduct.setPrice(productView.getProduct().getPrice());
                eventProduct.setDeleted(false);
            } else if (eventProduct.getServerId() != null) {
                // set for deletion
                eventProduct.setDeleted(true);
            } else {
                // remove local object
                eventProductIterator.remove();
            }

        }
        // add new products
        while (productViewIterator.hasNext()) {
            EventProductView productView = productViewIterator.next();
            EventProduct eventProduct = new EventProduct();
            eventProduct.setEvent(event);
            eventProduct.setProduct(productView.getProduct());
            eventProduct.setQuantity(productView.getQuantity());
            eventProduct.setPrice(productView.getProduct().getPrice());
            event.getEventProducts().add(eventProduct);
        }

        // Subclasses append their own History entries to this list.
        return new ArrayList<>();
    }

    @Override
    public void onRemoveEventProduct(final EventProductView eventProductView) {
        // The row is removed from both the container and the list, so unbind no longer pairs it
        // with a product.
        mInsertPoint.removeView(eventProductView);
        mProductViews.remove(eventProductView);
    }
}
