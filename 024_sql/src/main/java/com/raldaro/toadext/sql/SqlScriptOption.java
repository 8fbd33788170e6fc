package com.raldaro.toadext.sql;

public class SqlScriptOption {

    private final String name;

    private final String text;

    private boolean selected;

    private boolean available = true;

    public SqlScriptOption(String name, String text, boolean selected) {
        this.name = name;
        this.text = text;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
