package lt.lannenex.enfoguidebase.enfoguide.Adapters;

/**
 * One list entry: the text shown and the value it stands for.
 */
public class NameValue {
    public String Name;
    public String Value;

    public NameValue(String name, String value) {
        this.Name = name;
        this.Value = value;
    }
}
