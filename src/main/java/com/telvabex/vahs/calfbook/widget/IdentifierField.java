package com.telvabex.vahs.calfbook.widget;

/**
 * A removable field holding one identifier string. Before removing itself, an implementation can
 * ask the listener.
 */
public interface IdentifierField {



    /**
     * Sets the listener for the beforeRemove event.
     */
    void setOnBeforeRemoveListener(OnBeforeRemoveListener listener);

    /**
     * Sets the identifier value.
     */
    void setIdentifier(String id);


    /**
     * Gets the current identifer value.
     * @return identifier
     */
    String getIdentifier();

    /**
     * Implement to handle interactions with this field. This is intended
     * to be used to present verification to the user.
     */
    public interface OnBeforeRemoveListener {

        /**
         * Event called before being removed. The user can choose to cancel here
         * after asking for verification.
         * @return Return true to remove, false to cancel
         */
        boolean onBeforeRemove();
    }
}
