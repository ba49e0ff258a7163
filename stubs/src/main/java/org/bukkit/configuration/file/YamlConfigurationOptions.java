// Stand-in for the Paper/Spigot 1.21.11 host API, written from the plug-in's calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Options of a YamlConfiguration: the header comment lines written at the top of the file. */
public class YamlConfigurationOptions {
    /**
     * Only the header is kept; Bukkit's options also hold indent, width and parseComments.
     */
    private List<String> header = List.of();

    public List<String> getHeader() {
        return header;
    }

    public YamlConfigurationOptions setHeader(List<String> header) {
        this.header = header == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(header));
        return this;
    }
}
