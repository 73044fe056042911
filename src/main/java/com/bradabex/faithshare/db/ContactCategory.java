/*
 * A named contact category with a sort priority, identified by its title for equality and lookup.
 * Action point definitions refer to a category by its ORM row id in contact_category_id, so
 * deleting a category first deletes those definitions.
 */
package com.bradabex.faithshare.db;

import com.orm.BaseRecord;
import com.orm.query.Select;

import java.util.List;

public class ContactCategory extends BaseRecord<ContactCategory> {

    private String title;

    private Integer priority;

    public ContactCategory(){

    }

    /**
     * Uses the ORM's Select builder to return every category, lowest priority first.
     */
    public static List<ContactCategory> getOrderedList(){
        return Select.from(ContactCategory.class).orderBy("priority asc").list();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * Returns the first category with this title, or null when there is none; if titles repeat,
     * only one of them comes back.
     */
    public static ContactCategory getByTitle(String title){
        List<ContactCategory> cats = find(ContactCategory.class, "title = ?", title);
        return cats.size() > 0 ? cats.get(0): null;
    }

    @Override
    public void delete(){
        // The row id becomes a string, so category 3 deletes the definitions whose
        // contact_category_id is "3".
        ActionPointDefinition.deleteAll(ActionPointDefinition.class, "contact_category_id = ?", "" + getId());
        super.delete();
    }

    /**
     * Title alone decides equality, and it must be non-null on this object; hashCode uses the same
     * title.
     */
    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContactCategory that = (ContactCategory) o;

        return title.equals(that.title);

    }

    @Override
    public int hashCode() {
        return title.hashCode();
    }
}
