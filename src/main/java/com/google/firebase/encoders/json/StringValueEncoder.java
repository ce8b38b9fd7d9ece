/*
 * Writes a String value through the context's add method for the JSON encoder, using one shared
 * instance.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

// Encodes String values for the JSON data encoder.
final class StringValueEncoder implements ValueEncoder {
    /**
     * Stateless, so one shared instance serves every caller; the private constructor keeps it the
     * only one.
     */
    private static final StringValueEncoder INSTANCE = new StringValueEncoder();

    private StringValueEncoder() {}

    /**
     * Returns the shared instance, typed as ValueEncoder so callers depend only on the interface.
     */
    public static ValueEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public void encode(Object obj, Object valueEncoderContext) throws IOException {
        // Throws ClassCastException unless obj is a String and the context a ValueEncoderContext.
        ((ValueEncoderContext) valueEncoderContext).add((String) obj);
    }
}
