package com.jaldevik.ecos.stats;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * One forward-only schema step.
 */
public interface Migration {

    /** The schema version this brings the database to. */
    int version();

    /** Apply the step. */
    void apply(Connection connection) throws SQLException;
}
