/*
 * Accepts letters in any script, digits, and - _ . ' ; $ and space.
 */
package com.selrovik.ui.validator;

public class PersonNameValidator extends RegexpValidator {

    public PersonNameValidator(String errorMessage) {
        super(errorMessage, "[\\p{L}0-9\\-_.\\'; $]+");
    }
}
