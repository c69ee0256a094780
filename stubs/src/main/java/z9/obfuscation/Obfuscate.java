// Stand-in for the platform's z9.obfuscation.Obfuscate marker annotation (the platform's build tooling can't be had).
package z9.obfuscation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Obfuscate
{
}
