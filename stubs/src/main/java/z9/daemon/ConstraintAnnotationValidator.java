// Stand-in for the platform's bean validator handed out by its DB manager (the platform can't be had).
package z9.daemon;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.ValidationException;
import javax.validation.Validator;
import javax.validation.constraints.NotNull;
import javax.validation.executable.ExecutableValidator;
import javax.validation.metadata.BeanDescriptor;
import javax.validation.metadata.ConstraintDescriptor;

import org.hibernate.Hibernate;

import z9.validation.BasicConstraintValidatorContext;

/**
 * Checks the constraint annotations on a bean's class and fields: @NotNull, and any constraint that names its
 * validator class in @Constraint(validatedBy). Groups, cascades and message interpolation are not supported.
 */
public class ConstraintAnnotationValidator implements Validator
{
    @Override
    public <T> Set<ConstraintViolation<T>> validate(T object, Class<?>... groups)
    {
        Set<ConstraintViolation<T>> violations = new LinkedHashSet<>();
        Object bean = Hibernate.unproxy(object);
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Annotation a : c.getDeclaredAnnotations())
                check(object, a, bean, "", violations);
            for (Field f : c.getDeclaredFields())
            {
                Annotation[] annotations = f.getDeclaredAnnotations();
                if (annotations.length == 0)
                    continue;
                Object value;
                try
                {
                    f.setAccessible(true);
                    value = f.get(bean);
                }
                catch (ReflectiveOperationException | RuntimeException e)
                {
                    throw new ValidationException("cannot read " + f, e);
                }
                for (Annotation a : annotations)
                    check(object, a, value, f.getName(), violations);
            }
        }
        return violations;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static <T> void check(T root, Annotation a, Object value, String path, Set<ConstraintViolation<T>> violations)
    {
        Class<? extends Annotation> type = a.annotationType();
        if (type == NotNull.class)
        {
            if (value == null)
                violations.add(new Violation<>(root, value, path, ((NotNull) a).message()));
            return;
        }
        Constraint constraint = type.getAnnotation(Constraint.class);
        if (constraint == null)
            return;
        for (Class<? extends ConstraintValidator<?, ?>> vc : constraint.validatedBy())
        {
            boolean valid;
            try
            {
                ConstraintValidator validator = vc.getDeclaredConstructor().newInstance();
                validator.initialize(a);
                valid = validator.isValid(value, new BasicConstraintValidatorContext(type));
            }
            catch (ClassCastException e)
            {
                continue; // this validator is for another value type
            }
            catch (ReflectiveOperationException e)
            {
                throw new ValidationException("cannot run " + vc.getName(), e);
            }
            if (!valid)
                violations.add(new Violation<>(root, value, path, new BasicConstraintValidatorContext(type).getDefaultConstraintMessageTemplate()));
        }
    }

    private static final class Violation<T> implements ConstraintViolation<T>, Path
    {
        private final T root;
        private final Object value;
        private final String path;
        private final String message;

        Violation(T root, Object value, String path, String message)
        {
            this.root = root;
            this.value = value;
            this.path = path;
            this.message = message;
        }

        @Override public String getMessage() { return message; }
        @Override public String getMessageTemplate() { return message; }
        @Override public T getRootBean() { return root; }
        @SuppressWarnings("unchecked")
        @Override public Class<T> getRootBeanClass() { return (Class<T>) root.getClass(); }
        @Override public Object getLeafBean() { return root; }
        @Override public Object[] getExecutableParameters() { return null; }
        @Override public Object getExecutableReturnValue() { return null; }
        @Override public Path getPropertyPath() { return this; }
        @Override public Object getInvalidValue() { return value; }
        /**
         * This stub always gives null, whereas a Bean Validation provider returns the descriptor
         * of the constraint that failed.
         */
        @Override public ConstraintDescriptor<?> getConstraintDescriptor() { return null; }
        @Override public <U> U unwrap(Class<U> type) { throw new ValidationException("cannot unwrap to " + type); }
        /**
         * This stub's property path has no nodes, so code that walks it finds nothing; only
         * toString gives the field name, empty for a class-level constraint. A Bean Validation
         * provider's path has a node for the property.
         */
        @Override public Iterator<Path.Node> iterator() { return Collections.emptyIterator(); }
        @Override public String toString() { return path; }
    }

    /**
     * This stub throws here, in validateValue, in getConstraintsForClass and in forExecutables,
     * whereas a Bean Validation provider such as Hibernate Validator checks the named property or
     * value and returns the constraint metadata.
     */
    @Override
    public <T> Set<ConstraintViolation<T>> validateProperty(T object, String propertyName, Class<?>... groups)
    {
        throw new UnsupportedOperationException("validateProperty");
    }

    @Override
    public <T> Set<ConstraintViolation<T>> validateValue(Class<T> beanType, String propertyName, Object value, Class<?>... groups)
    {
        throw new UnsupportedOperationException("validateValue");
    }

    @Override
    public BeanDescriptor getConstraintsForClass(Class<?> clazz)
    {
        throw new UnsupportedOperationException("getConstraintsForClass");
    }

    @Override
    public <T> T unwrap(Class<T> type)
    {
        throw new ValidationException("cannot unwrap to " + type);
    }

    @Override
    public ExecutableValidator forExecutables()
    {
        throw new UnsupportedOperationException("forExecutables");
    }
}
