// Stand-in for the platform's z9.om.Taggable (the platform can't be had).
package z9.om;

public interface Taggable
{
    String getTag();

    void setTag(String tag);
}
