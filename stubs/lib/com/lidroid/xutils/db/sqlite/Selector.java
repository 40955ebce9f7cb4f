// Stands in for xUtils 2 (com.lidroid.xutils): a query on an entity's table for DbUtils.findAll/findFirst/count.
// orderBy(column, true) sorts descending.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where = WhereBuilder.b();
    private final List<String> orderBys = new ArrayList<>();
    private int limit = -1;
    private int offset = 0;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public Selector where(WhereBuilder whereBuilder) {
        where = whereBuilder;
        return this;
    }

    public Selector where(String column, String op, Object value) {
        where = WhereBuilder.b().add("AND", column, op, value);
        return this;
    }

    public Selector and(String column, String op, Object value) {
        where.add("AND", column, op, value);
        return this;
    }

    public Selector or(String column, String op, Object value) {
        where.add("OR", column, op, value);
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        orderBys.add('"' + column + '"' + (desc ? " DESC" : " ASC"));
        return this;
    }

    public Selector limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Selector offset(int offset) {
        this.offset = offset;
        return this;
    }

    /** SELECT cols FROM table WHERE … ORDER BY … LIMIT …; maxRows < 0 keeps the selector's own limit. */
    public String toSql(String table, String columns, int maxRows, boolean paged) {
        StringBuilder sql = new StringBuilder("SELECT ").append(columns).append(" FROM \"").append(table).append('"');
        if (where.sql.length() > 0) sql.append(" WHERE ").append(where.sql);
        if (!paged) return sql.toString();
        if (!orderBys.isEmpty()) sql.append(" ORDER BY ").append(String.join(", ", orderBys));
        int rows = maxRows >= 0 ? maxRows : limit;
        // Unlike xUtils 2, which adds LIMIT only for a limit above 0, limit(0) here gives LIMIT 0
        // and so no rows, while an offset with no limit gives LIMIT -1, which SQLite reads as no
        // row cap.
        if (rows >= 0 || offset > 0) sql.append(" LIMIT ").append(rows).append(" OFFSET ").append(offset);
        return sql.toString();
    }

    public String[] getArgs() {
        return where.args.toArray(new String[0]);
    }
}
