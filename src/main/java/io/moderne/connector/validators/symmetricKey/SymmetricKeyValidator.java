/*
 * Bean Validation check for a symmetric key string: null or blank values pass, and others go to
 * LstCrypto.validateKey, whose thrown exception becomes a violation message.
 */
package io.moderne.connector.validators.symmetricKey;

import io.moderne.saas.crypto.LstCrypto;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class SymmetricKeyValidator implements ConstraintValidator<ValidSymmetricKey, String> {

    @Override
    public boolean isValid(String symmetricKey, ConstraintValidatorContext context) {
        // Absence counts as valid here, so requiring a key needs a separate constraint.
        if (symmetricKey == null || symmetricKey.isBlank()) {
            return true;
        }

        try {
            LstCrypto.validateKey(symmetricKey);
            return true;
        } catch (Exception e) {
            // Dropping the default violation lets the exception's own text replace the
            // annotation's message.
            context.disableDefaultConstraintViolation();
            context
                    .buildConstraintViolationWithTemplate(
                            e.getMessage() + "\n" +
                                    "\tSymmetric key is invalid. See how to generate a valid key: https://docs.vendor.example/administrator-documentation/connector-configuration#step-2-generate-your-symmetric-key"
                    ).addConstraintViolation();
            return false;
        }
    }
}
