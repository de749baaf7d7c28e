/*
 * Adds nothing to BaseDaoImpl; its constructor takes the connection source and the entity class as
 * ORMLite passes them.
 */
package pt.aldalor.backend.database.tables.image;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/** The DAO ORMLite builds for Image (Image's daoClass). */
public class ImageDao<T, ID> extends BaseDaoImpl<T, ID> {

    public ImageDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
