// Stand-in for the platform's z9.om.NodeLinked (the platform can't be had).
package z9.om;

public interface NodeLinked
{
    void setNode(Node node);
}
