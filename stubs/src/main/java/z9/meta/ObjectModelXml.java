// Stand-in for the platform's type of ObjectModel.xml() (the platform can't be had).
package z9.meta;

import java.util.Map;

import z9.meta.intermediate.delta.Delta;
import z9.meta.intermediate.delta.ObjContentDelta;

/** Writes deltas as XML: one element per changed property, holding old and new or nested properties. */
public class ObjectModelXml
{
    public String deltaToXmlString(Delta delta, boolean indent, boolean xmlDeclaration, String namespaceUri)
    {
        StringBuilder sb = new StringBuilder();
        if (xmlDeclaration)
        {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }
        write(sb, "delta", delta, 0, indent,
                namespaceUri == null || namespaceUri.isEmpty() ? "" : " xmlns=\"" + escape(namespaceUri) + "\"");
        return sb.toString();
    }

    private static void write(StringBuilder sb, String name, Delta d, int depth, boolean indent, String attrs)
    {
        newline(sb, depth, indent);
        sb.append('<').append(name).append(attrs).append('>');
        if (d instanceof ObjContentDelta)
        {
            for (Map.Entry<String, Delta> e : ((ObjContentDelta) d).properties.entrySet())
            {
                write(sb, e.getKey(), e.getValue(), depth + 1, indent, "");
            }
        }
        else if (d != null)
        {
            newline(sb, depth + 1, indent);
            sb.append("<old>").append(escape(String.valueOf(d.oldValue))).append("</old>");
            newline(sb, depth + 1, indent);
            sb.append("<new>").append(escape(String.valueOf(d.newValue))).append("</new>");
        }
        newline(sb, depth, indent);
        sb.append("</").append(name).append('>');
    }

    private static void newline(StringBuilder sb, int depth, boolean indent)
    {
        if (indent && sb.length() > 0)
        {
            sb.append('\n').append("  ".repeat(depth));
        }
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
