package com.allefen.powerwall;

import java.util.List;

/**
 * The canvas's content categories.
 */
public class Categories {

    /** A category: its id and name. */
    public static class Category {
        private String id;
        private String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }
}
