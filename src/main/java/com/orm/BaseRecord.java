package com.orm;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Common base of the app's records. It declares no instance fields, because Sugar would make
 * them columns of every table. Records travel through Bundles, so the row id, which SugarRecord
 * itself does not serialize, is written and read back here.
 */
public abstract class BaseRecord<T> extends SugarRecord<T> implements Serializable {

    /**
     * Returns the first row matching the where clause, or null when there is none.
     */
    public static <T extends SugarRecord<?>> T findOne(Class<T> type, String where, String... args) {
        List<T> list = find(type, where, args, null, null, "1");
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * Sugar 1.3 writes a Date field with getTime(), so it cannot save a null one: such a field is
     * saved with a stand-in date, then set back to null in the object and to NULL in the row.
     * It writes a null String as the text "null", so a null String is also set to NULL in the row.
     */
    @Override
    public void save() {
        List<Field> nullFields = new ArrayList<Field>();
        try {
            for (Field field : getTableFields()) {
                field.setAccessible(true);
                if ((field.getType() == Date.class || field.getType() == String.class) && field.get(this) == null) {
                    if (field.getType() == Date.class) {
                        field.set(this, new Date(0));
                    }
                    nullFields.add(field);
                }
            }

            super.save();

            if (!nullFields.isEmpty()) {
                StringBuilder columns = new StringBuilder();
                for (Field field : nullFields) {
                    field.set(this, null);
                    columns.append(columns.length() == 0 ? "" : ", ").append(StringUtil.toSQLName(field.getName())).append(" = NULL");
                }
                executeQuery("UPDATE " + getSqlName() + " SET " + columns + " WHERE ID = ?", String.valueOf(getId()));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(getId());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        setId((Long) in.readObject());
    }
}
