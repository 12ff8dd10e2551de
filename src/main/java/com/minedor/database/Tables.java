/*
 * Declares the row types stored by DatabaseHelper: each nested class named T_ becomes a table of
 * the same name, and each of its public fields named N_ becomes a column. A_OBJECT supplies the
 * N_ID primary key shared by all of them, conversion to and from JSON, and shortcuts that insert
 * or delete the row through the shared DatabaseHelper.
 */
package com.minedor.database;

import com.minedor.widgetpets.App;
import com.minedor.widgetpets.Utils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class Tables {

    public static class A_OBJECT {
        /**
         * Primary key of every table. It defaults to empty, so objects saved without setting it
         * replace one another in a single row keyed by the empty string.
         */
        public String N_ID = "";

        public A_OBJECT() {

        }


        /**
         * Puts each public N_ field under its own name with its Java value; a failure on one field
         * is printed and that field is skipped.
         */
        public <T extends A_OBJECT> JSONObject toJSON() throws JSONException {
            JSONObject object = new JSONObject();

            Field[] fields = getClass().getFields();
            for (Field field : fields) {
                String column = field.getName();
                if (!column.startsWith("N_")) {
                    continue;
                }
                try {
                    object.put(column, field.get(this));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return object;
        }

        /**
         * Reads each N_ key present in json as a string and converts it by the field's type, so
         * booleans accept 1 or true. Keys absent from json leave the field's default.
         */
        public A_OBJECT(JSONObject json) {
            Field[] fields = getClass().getFields();
            for (Field field : fields) {
                field.setAccessible(true);
                String type = field.getType().getSimpleName();
                try {
                    String name = field.getName();
                    String tempString;
                    if (name.startsWith("N_") && json.has(name)) {
                        tempString = json.getString(name);
                        if ("String".equals(type)) {
                            field.set(this, tempString);
                        } else if ("boolean".equals(type)) {
                            field.set(this, tempString.equals("1") || tempString.equals("true"));
                        } else if ("long".equals(type)) {
                            field.set(this, Utils.parseLong(tempString));
                        } else if ("int".equals(type)) {
                            field.set(this, Utils.parseInt(tempString));
                        } else if ("double".equals(type)) {
                            field.set(this, Utils.parseDouble(tempString));
                        } else if ("float".equals(type)) {
                            field.set(this, Utils.parseFloat(tempString));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Goes through the no-argument getInstance, so a helper created here uses the application
         * context.
         */
        public void insert() {
            DatabaseHelper.getInstance().insertValue(this);
        }

        public void delete() {
            DatabaseHelper.getInstance().deleteValue(this);
        }
        /**
         * Wraps value in single quotes exactly as given, and null gives 'null'.
         */
        public static String quotes(String value) {
            return "'" + value + "'";
        }
    }

    public static class T_MESSAGE extends A_OBJECT {
        public int N_TYPE;
    }

    public static class T_SHOWED extends A_OBJECT {
        public int N_TYPE;
        public T_SHOWED() {}
        public T_SHOWED(String id, int type) {
            N_ID = id;
            N_TYPE = type;
        }
    }

    public static class T_PETS extends A_OBJECT {
        public int N_TYPE;
        public int N_RES_ID;
        public T_PETS() {}
        public T_PETS(String id, int type, int res_id) {
            N_ID = id;
            N_TYPE = type;
            N_RES_ID = res_id;
        }
    }

    public static class T_SETTINGS extends A_OBJECT {
        public int N_WIDGET_ID;
        public String N_NAME;
        public int N_TYPE;
        public int N_RES_ID;
        public T_SETTINGS() {}
        /**
         * name_res is a string resource id resolved at construction, so N_NAME stores the text
         * rather than the id.
         */
        public T_SETTINGS(String id, int name_res, int type, int res_id) {
            N_ID = id;
            N_NAME = App.getContext().getString(name_res);
            N_TYPE = type;
            N_RES_ID = res_id;
        }
    }

    public static class T_SETTINGS_LINK extends A_OBJECT {
        public int N_TYPE;
    }
}
