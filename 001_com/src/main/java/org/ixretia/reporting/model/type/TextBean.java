package org.ixretia.reporting.model.type;

/**
 * An Atom text construct: a title, subtitle or content with its type and language. The type is
 * 0 when unset, else the Atom text type as its schema enumerates it: 1 html, 2 text, 3 xhtml.
 * Beans compare by value.
 */
public class TextBean {

    private String text;
    private int type;
    private String lang;

    public TextBean() {
    }

    public TextBean(String text) {
        this.text = text;
    }

    public TextBean(String text, int type, String lang) {
        this.text = text;
        this.type = type;
        this.lang = lang;
    }

    public TextBean(TextBean source) {
        this(source.text, source.type, source.lang);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public boolean equals(Object o) {
        if (!(o instanceof TextBean)) {
            return false;
        }
        TextBean other = (TextBean) o;
        return type == other.type && same(text, other.text) && same(lang, other.lang);
    }

    public int hashCode() {
        return 31 * (31 * hash(text) + type) + hash(lang);
    }

    /**
     * Null-safe equality, shared by the value beans of the model.
     */
    public static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hash(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
