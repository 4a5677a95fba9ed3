package com.selrovik.ui.validator;

/**
 *  Includes letters (any language), spaces and hyphens.
 */
public class PersonFullNameValidator extends RegexpValidator {

	public PersonFullNameValidator(String errorMessage) {
		// The whole text must be letters, hyphens or spaces; digits fail.
		super(errorMessage, "[\\p{L}- ]+");
	}
}
