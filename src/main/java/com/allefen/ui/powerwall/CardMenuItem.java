package com.allefen.ui.powerwall;

/**
 * An entry of a card's inline menu: its icon and title.
 */
public class CardMenuItem {
    private final int icon;
    private final String title;

    public CardMenuItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
