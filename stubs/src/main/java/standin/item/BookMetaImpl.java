// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package standin.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.inventory.meta.BookMeta;

/** Book meta: title, author and pages. */
public class BookMetaImpl extends MetaImpl implements BookMeta {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private String title;
    private String author;
    private List<Component> pages = new ArrayList<>();

    public String getTitle() { return title; }
    /**
     * Always accepts the title and returns true, where Bukkit's book meta refuses a title over 32
     * characters and returns false.
     */
    @Override public boolean setTitle(String title) { this.title = title; return true; }
    public String getAuthor() { return author; }
    @Override public void setAuthor(String author) { this.author = author; }
    public List<Component> pages() { return List.copyOf(pages); }
    public void pages(List<Component> pages) { this.pages = new ArrayList<>(pages); }
    @Override public Spigot spigot() {
        return new Spigot() {
            @Override public void setPages(List<BaseComponent[]> pages) {
                BookMetaImpl.this.pages = new ArrayList<>(pages.stream().map(p -> JSON.deserialize(ComponentSerializer.toString(p))).toList());
            }
        };
    }

    @Override public BookMetaImpl clone() {
        BookMetaImpl m = (BookMetaImpl) super.clone();
        m.pages = new ArrayList<>(pages);
        return m;
    }
    @Override public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (title != null) map.put("title", title);
        if (author != null) map.put("author", author);
        if (!pages.isEmpty()) map.put("pages", pages.stream().map(JSON::serialize).toList());
        return map;
    }
    @Override protected void load(Map<String, Object> map) {
        super.load(map);
        if (map.get("title") instanceof String s) title = s;
        if (map.get("author") instanceof String s) author = s;
        if (map.get("pages") instanceof List<?> l) pages = new ArrayList<>(l.stream().map(o -> JSON.deserialize(String.valueOf(o))).toList());
    }
}
