// Stand-in for the platform's z9.validation.BasicConstraintValidatorContext (the platform can't be had).
package z9.validation;

import java.lang.annotation.Annotation;
import java.time.Clock;

import javax.validation.ClockProvider;
import javax.validation.ConstraintValidatorContext;
import javax.validation.ValidationException;

/** A context for calling a ConstraintValidator by hand, outside a Bean Validation provider. */
public class BasicConstraintValidatorContext implements ConstraintValidatorContext
{
    private final Class<? extends Annotation> constraint;

    public BasicConstraintValidatorContext(Class<? extends Annotation> constraint)
    {
        this.constraint = constraint;
    }

    @Override
    public void disableDefaultConstraintViolation()
    {
    }

    /** The default value of the constraint annotation's message(). */
    @Override
    public String getDefaultConstraintMessageTemplate()
    {
        try
        {
            return (String) constraint.getMethod("message").getDefaultValue();
        }
        catch (NoSuchMethodException e)
        {
            return constraint.getSimpleName();
        }
    }

    @Override
    public ClockProvider getClockProvider()
    {
        return Clock::systemDefaultZone;
    }

    @Override
    public ConstraintViolationBuilder buildConstraintViolationWithTemplate(String messageTemplate)
    {
        throw new UnsupportedOperationException("custom violations are not supported: " + messageTemplate);
    }

    @Override
    public <T> T unwrap(Class<T> type)
    {
        if (type.isInstance(this))
            return type.cast(this);
        throw new ValidationException("cannot unwrap to " + type);
    }
}
