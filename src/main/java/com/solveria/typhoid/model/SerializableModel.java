/*
 * Lets a model object write its own serialized form to a stream.
 */
package com.solveria.typhoid.model;

import java.io.IOException;
import java.io.OutputStream;

public interface SerializableModel {
    void writeTo(OutputStream output) throws IOException;
}
