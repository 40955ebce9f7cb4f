// Stands in for xUtils 2 (com.lidroid.xutils): the WHERE part of a Selector. Conditions take their values as SQL
// parameters; expr(...) appends the given SQL text as it is.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WhereBuilder {
    final StringBuilder sql = new StringBuilder();
    final List<String> args = new ArrayList<>();

    public static WhereBuilder b() {
        return new WhereBuilder();
    }

    public WhereBuilder expr(String expr) {
        sql.append(sql.length() > 0 ? " " : "").append(expr);
        return this;
    }

    WhereBuilder add(String join, String column, String op, Object value) {
        if (sql.length() > 0) sql.append(' ').append(join).append(' ');
        sql.append('"').append(column).append("\" ").append(op).append(" ?");
        args.add(toSqlArg(value));
        return this;
    }

    /** Dates are stored as epoch milliseconds and booleans as 1/0 (see DbUtils). */
    static String toSqlArg(Object value) {
        if (value instanceof Date) return String.valueOf(((Date) value).getTime());
        if (value instanceof Boolean) return (Boolean) value ? "1" : "0";
        return String.valueOf(value);
    }
}
