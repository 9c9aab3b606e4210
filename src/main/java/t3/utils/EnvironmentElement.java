/*
 * Holds one environment element: its name, type, function signature and an optional BSON
 * description. The four-argument constructor adds a "signature" entry to the given Document.
 * Because Document.append changes the document and returns that same document, the caller's object
 * is changed and then stored. With the three-argument constructor there is no description, so
 * getFunctionDescription returns an empty Optional. All fields are final, but the stored Document
 * is shared with whoever passed it in.
 */
package t3.utils;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.bson.Document;

/**
 * Class representing single environment element type.
 */
public class EnvironmentElement {
    private final String name;
    private final String type;

    private final String functionSignature;

    // Bson description of the function, with the signature appended
    private final Document functionDescription;

    public EnvironmentElement(String name, String type, String functionSignature) {
        Preconditions.checkNotNull("name");
        Preconditions.checkNotNull("type");
        Preconditions.checkNotNull("functionSignature");
        this.name = name;
        this.type = type;
        this.functionSignature = functionSignature;
        this.functionDescription = null;
    }

    public EnvironmentElement(String name, String type, String functionSignature, Document functionDescription) {
        Preconditions.checkNotNull("name");
        Preconditions.checkNotNull("type");
        Preconditions.checkNotNull("functionSignature");
        Preconditions.checkNotNull("functionDescription");
        this.name = name;
        this.type = type;
        this.functionSignature = functionSignature;
        this.functionDescription = functionDescription.append("signature", this.functionSignature);
    }


    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFunctionSignature() {
        return functionSignature;
    }

    public Optional<Document> getFunctionDescription() {
        return Optional.ofNullable(functionDescription);
    }

    @Override
    public String toString() {
        return "EnvironmentElement{" +
            "name='" + name + '\'' +
            ", type='" + type + '\'' +
            ", functionSignature='" + functionSignature + '\'' +
            ", functionDescription=" + functionDescription +
            '}';
    }
}
