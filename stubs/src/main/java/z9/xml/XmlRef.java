// Stand-in for the platform's common base of its printable object refs in z9.xml (the platform can't be had).
package z9.xml;

/** A short printable reference to an object: "Kind[unid=..., name=...]". */
public abstract class XmlRef
{
    private final String text;

    protected XmlRef(String kind, Object unid, Object name)
    {
        this.text = kind + "[unid=" + unid + (name == null ? "" : ", name=" + name) + "]";
    }

    @Override
    public String toString() { return text; }
}
