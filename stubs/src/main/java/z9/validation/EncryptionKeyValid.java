// Stand-in for the platform's z9.validation.EncryptionKeyValid (the platform can't be had).
package z9.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

@Target({ ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = EncryptionKeyValidator.class)
public @interface EncryptionKeyValid
{
    String message() default "Encryption key is not valid: its bytes don't match its key type and size";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
