/*
 * Tells Cupboard how to map Invoice fields to columns. The history, line item, payment and message
 * lists and the client object are each written as a single JSON column through JsonFieldPersister,
 * and every other field keeps the default reflective mapping.
 */
package com.fenvirio.db;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoiceHistory;
import com.fenvirio.models.v2.InvoiceLineItem;
import com.fenvirio.models.v2.InvoiceMessage;
import com.fenvirio.models.v2.InvoicePayment;

import app.sync.ApiClient;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.FieldConverter;
import nl.qbusict.cupboard.convert.ReflectiveEntityConverter;

import java.lang.reflect.Field;
import java.util.List;

public class InvoiceFieldConfig extends ReflectiveEntityConverter<Invoice> {

    public InvoiceFieldConfig(Cupboard connectionSource) {
        super(connectionSource, Invoice.class);
    }

    // Nested invoice collections and the client are stored as JSON.
    @Override
    protected FieldConverter<?> getFieldConverter(Field field) {
        // The API client's Gson is used, so stored JSON follows the same serialization setup as
        // API responses.
        Gson gson = ApiClient.getGson();

        // Matching is by field name, so renaming one of these fields sends it to the default
        // converter instead.
        if ("history".equals(field.getName())) {
            // The anonymous TypeToken keeps the generic element type that erasure drops, so Gson
            // rebuilds InvoiceHistory objects rather than plain maps.
            return new JsonFieldPersister<List<InvoiceHistory>>(new TypeToken<List<InvoiceHistory>>(){}.getType(), gson);
        }else if ("lineItems".equals(field.getName())) {
            return new JsonFieldPersister<List<InvoiceLineItem>>(new TypeToken<List<InvoiceLineItem>>(){}.getType(), gson);
        }else if ("payments".equals(field.getName())) {
            return new JsonFieldPersister<List<InvoicePayment>>(new TypeToken<List<InvoicePayment>>(){}.getType(), gson);
        }else if ("messages".equals(field.getName())) {
            return new JsonFieldPersister<List<InvoiceMessage>>(new TypeToken<List<InvoiceMessage>>(){}.getType(), gson);
        }else if ("client".equals(field.getName())) {
            return new JsonFieldPersister<Invoice.Client>(new TypeToken<Invoice.Client>(){}.getType(), gson);
        } else {
            return super.getFieldConverter(field);
        }
    }
}
