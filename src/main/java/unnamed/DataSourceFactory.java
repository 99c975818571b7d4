/*
 * Abstract factory that hands out a new DataSource on each call.
 */
package unnamed;

public abstract class DataSourceFactory {
	public abstract DataSource newDataSource();
}
