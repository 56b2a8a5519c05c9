/*
 * Describes a car tag by id, color string and name. Equality is by value over all three fields,
 * which lets CarSingle compare its tag lists element by element.
 */
package com.draralor.automap.models;

public class CarTag{

        private Long id;
        private String color;
        private String name;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CarTag carTag = (CarTag) o;

        // A null field matches only null. Otherwise String and Long equals decide, so colors that
        // differ only in letter case make the tags unequal.
        if (color != null ? !color.equals(carTag.color) : carTag.color != null) return false;
        if (id != null ? !id.equals(carTag.id) : carTag.id != null) return false;
        return !(name != null ? !name.equals(carTag.name) : carTag.name != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, with nulls adding 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }
}
