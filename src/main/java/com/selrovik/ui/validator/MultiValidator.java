package com.selrovik.ui.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the composite validators: holds the child validators in the order they are checked.
 */
public abstract class MultiValidator extends Validator {

    protected final List<Validator> validators;

    public MultiValidator(String errorMessage, Validator... validators) {
        super(errorMessage);
        if (validators == null) {
            throw new IllegalArgumentException("validators must not be null");
        }
        this.validators = new ArrayList<Validator>(Arrays.asList(validators));
    }

    public MultiValidator(String errorMessage) {
        super(errorMessage);
        this.validators = new ArrayList<Validator>();
    }

    /**
     * Adds a validator after the ones already held.
     */
    public void enqueue(Validator validator) {
        validators.add(validator);
    }
}
