package com.fenlera.activity.order;

import com.fenlera.bean.Invoice;

/**
 * The Class ModifyOrderData.
 */
class ModifyOrderData {

    /**
     * The invoice.
     */
    Invoice invoice;

    /**
     * The receive address id.
     */
    String receiveAddressId;

    /**
     * The invoice address id.
     */
    String invoiceAddressId;

    /**
     * The express.
     */
    int express;
}
