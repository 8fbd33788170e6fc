package com.raldaro.toadext.sql.dataset;

public final class DatasetColumn {

    public final String name;

    public final int dataType;

    public final int precision;

    public final int scale;

    public final boolean nullable;

    public DatasetColumn(String name, int dataType, int precision, int scale, boolean nullable) {
        this.name = name;
        this.dataType = dataType;
        this.precision = precision;
        this.scale = scale;
        this.nullable = nullable;
    }
}
