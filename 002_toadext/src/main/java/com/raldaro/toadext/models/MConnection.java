/*
 * Models one user's database connection. It holds the logon data, a user executor created in the
 * constructor, and one internal executor per thread made by createSqlExecutor. Every executor is
 * registered in a static weak map, so getConnection can map an executor back to its connection.
 * logon first connects the user executor and the calling thread's internal executor, then sets up
 * the preloader, the current schema and the synonym and database link collections. Schema, user,
 * role and tablespace collections are built lazily while logged on and dropped by refresh.
 * findModel resolves dotted names through schemas, object maps, columns and synonyms.
 */
package com.raldaro.toadext.models;

import com.raldaro.toadext.model.IModel;
import com.raldaro.toadext.model.IModelCollection;
import com.raldaro.toadext.model.events.ModelProperty;
import com.raldaro.toadext.sql.ISqlExecutor;
import com.raldaro.toadext.sql.SqlCommand;
import com.raldaro.toadext.sql.SqlExecutionAdapter;
import com.raldaro.toadext.sql.SqlExecutionEvent;
import com.raldaro.toadext.sql.SqlExecutionException;
import com.raldaro.toadext.sql.SqlRunnable;
import com.raldaro.toadext.sql.adapter.IDatabaseAdapter;
import com.raldaro.toadext.sql.dataset.IDataset;
import com.raldaro.toadext.util.OraUtil;
import com.raldaro.toadext.util.Str;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a database connection for a user at runtime. The connection holds the information needed to open it, such as
 * the username and password, and also caches runtime information about the underlying database.<br>
 * 
 * Calling <code>logoff()</code> releases the runtime information cached for this connection.
 * 
 * Note that there can be multiple executors for the same connection. The initially logged on executor is used by the GUI; internally,
 * additional thread local executors are created via {@link #createSqlExecutor()}. Any operation caused by a user action is performed on
 * the user executor, while operations implicitly caused by loading additional data use the internal executor of the current thread.
 */
public class MConnection extends AbstractModel implements IMConnection {

	/**
	 * hasSessionPriv binds the privilege name to the placeholder, and any returned row means the
	 * session holds that privilege.
	 */
	private static final String SESSION_PRIV = "SELECT * FROM SESSION_PRIVS WHERE PRIVILEGE=?";
	/**
	 * Static and shared by all connections, so getAllExecutors must filter the entries by value.
	 * Weak keys let an entry disappear once its executor is no longer strongly referenced.
	 */
	private final static WeakHashMap<ISqlExecutor, IMConnection> allExecutors = new WeakHashMap<ISqlExecutor, IMConnection>();
	/**
	 * Returns null for an executor that was never registered here or whose entry has already been
	 * dropped.
	 */
	public static IMConnection getConnection(ISqlExecutor anExecutor) {
		return allExecutors.get(anExecutor);
	}
	
	/**
	 * Keys passed to fireChangedEvent, so listeners can tell which aspect of the connection
	 * changed.
	 */
	public interface IConnectionProperties {
		/**
		 * Indicates a status (connected/disconnected) changed.
		 */
		ModelProperty STATE = new ModelProperty();
		/**
		 * Indicates a change of the current schema
		 */
		ModelProperty SCHEMA = new ModelProperty();
		/**
		 * Indicates a change of the display name of the connection
		 */
		ModelProperty NAME = new ModelProperty();
	}

	private final Origin origin;
	private final ICollectionPreloader collectionPreloader;
	/**
	 * Supplies the executors and the model collections, and its driver decides getStatus.
	 */
	private final IDatabaseAdapter adapter;
	private final UUID uuid;

	/**
	 * Username and password can only change while logged off, as enforced by
	 * checkConnectionIsClosed.
	 */
	private String username = "";
	private String password = "";
	private String name;
	private boolean autoLogon;

	/**
	 * autoLogon may only be true while savePassword is true, and both setters enforce this in
	 * either direction.
	 */
	private boolean savePassword;
	private final Properties properties = new Properties();
	/**
	 * Set to the default schema at logon and looked up again by name on refresh.
	 */
	private IMSchema currentSchema;

	/**
	 * Cached result of SELECT USER, cleared on logoff.
	 */
	private IMSchema defaultSchema;
	private IMUser user;
	/**
	 * A null value in these lazy collections means "not loaded yet", and refresh sets them back to
	 * null.
	 */
	private IModelCollection<IMUser> users;
	private IModelCollection<MRole> roles;
	private IModelCollection<MTablespace> tablespaces;
	private IModelCollection<IMSchema> schemas;
	/**
	 * Last non-empty result of getVisibleSchemas, returned instead of a filter with no matches.
	 */
	private IModelCollection<IMSchema> lastVisibleSchemas = new ModelCollection<IMSchema>();

	/**
	 * Schema names shown in addition to the default schema. The constructor seeds it with SYS, but
	 * setVisibleSchemaNames replaces the whole set.
	 */
	private final Set<String> visibleSchemas = new HashSet<String>();
	/**
	 * The default schema is added at logon, and the set is cleared on logoff.
	 */
	private final Set<IMSchema> loadedSchemas = new HashSet<IMSchema>();
	/**
	 * At most one internal executor per thread; createSqlExecutor fills it and the logoff listener
	 * empties it.
	 */
	private final ThreadLocal<ISqlExecutor> internalExecutor = new ThreadLocal<ISqlExecutor>();

	private IModelCollection<MSynonym> synonyms;

	private IModelCollection<IMDatabaseLink> dbLinks;

	/**
	 * Created once, and reused by every logon and logoff of this connection.
	 */
	private final ISqlExecutor userExecutor;
	

	/**
	 * @param collectionPreloader Preloader for the model collections of this connection. May be null, which disables preloading.
	 * @param uuid May be null, in which case a random UUID is used.
	 */
	public MConnection(IDatabaseAdapter adapter, ICollectionPreloader collectionPreloader, UUID uuid, Origin origin) {
		this.adapter = adapter;
		this.collectionPreloader = collectionPreloader;
		if (uuid == null) {
			uuid = UUID.randomUUID();
		}
		this.uuid = uuid;
		this.origin = origin;
		userExecutor = adapter.createSqlExecutor();
		// Registered so getConnection and getAllExecutors find the user executor as well.
		allExecutors.put(userExecutor, this);
		visibleSchemas.add("SYS");
	}

	public boolean isLoggedOn() {
		if (userExecutor == null || !userExecutor.isLoggedOn()) {
			return false;
		} else {
			return true;
		}
	}

	public Origin getOrigin() {
		return origin;
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getDisplayName()).append(" [id=").append(getUUID().toString()).append("]").toString();
	}

	public String getDisplayName() {
		return name;
	}

	public void setDisplayName(String name) {
		this.name = name;
		fireChangedEvent(IConnectionProperties.NAME);
	}

	public IMUser getUser() {
		if (!isLoggedOn()) {
			return null;
		}
		if (user == null) {
			// Strips any role or bracket suffix so the name matches an entry in getUsers. The
			// result is cached until refresh.
			String userName = getRealUserName(username);
			user = getUsers().get(userName);
		}
		return user;
	}
	
	public static String getRealUserName(String connectionUserName) {
		// Example: "scott as SYSDBA" matches case-insensitively at index 5, giving "scott", which
		// is trimmed and normalised by OraUtil.
		Matcher matcher = Pattern.compile(" +as +(sysdba|sysoper) *$", Pattern.CASE_INSENSITIVE).matcher(connectionUserName);
		String uName;
		if (matcher.find()) {
			uName = connectionUserName.substring(0, matcher.start());
		} else {
			// Only checked when there is no role suffix. For example, "scott[x]" is split at the
			// bracket to give "scott".
			if (connectionUserName.indexOf('[') > -1) {
				uName = connectionUserName.split("\\[")[0];
			} else {
				uName = connectionUserName;
			}
		}
		return OraUtil.getNameFromInputString(uName.trim());
	}

	public String getUserName() {
		return username;
	}

	public void setUserName(String user) {
		checkConnectionIsClosed();
		this.username = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		checkConnectionIsClosed();
		this.password = password;
	}

	private void checkConnectionIsClosed() {
		if (isLoggedOn()) {
			throw new IllegalStateException("Can't change connection data while connection is open");
		}
	}

	/**
	 * 
	 * @throws SqlExecutionException if logon failed.
	 */
	private void connect() throws SqlExecutionException {
		// The user executor logs on first, and then the calling thread gets an internal executor
		// with the same credentials and properties.
		userExecutor.logon(getUserName(), getPassword(), getProperties());
		try {
			createSqlExecutor();
		} catch (SqlExecutionException | RuntimeException e) {
			// Undoing the user logon keeps isLoggedOn false, so logon can be retried. This also
			// covers the IllegalStateException thrown when this thread already has an internal
			// executor.
			userExecutor.logoff();
			throw e;
		}
	}

	public Properties getProperties() {
		// Rewrites the three identifying keys on every call and returns the same Properties
		// object, so callers' other entries persist between calls.
		properties.put("adapterId", adapter.getId());
		properties.put("displayName", Str.valueOf(getDisplayName()));
		properties.put("userName", Str.valueOf(getUserName()));
		return properties;
	}

	public void logon() throws SqlExecutionException {
		if (isLoggedOn()) {
			return;
		}
		// Must come first, because getDefaultSchema, getUser and the lazy collections all require
		// a logged-on state and the internal executor.
		connect();
		if (collectionPreloader != null) {
			collectionPreloader.startup(this);
		}
		currentSchema = getDefaultSchema();
		synonyms = adapter.createModelCollection(MSynonym.class, this);
		dbLinks = adapter.createModelCollection(IMDatabaseLink.class, this);
		if (collectionPreloader != null) {
			// Preloads the connection's own collections first, then those of the logged-on user.
			collectionPreloader.preloadCollections(this);
			collectionPreloader.preloadCollections(getUser());
		}
		// Fired only after the caches are set up, so listeners see a usable connection.
		fireChangedEvent(IConnectionProperties.STATE);
		addLoadedSchema(getDefaultSchema());
	}

	public void logoff() {
		if (isLoggedOn()) {
			// The preloader is shut down before the executors log off.
			if (collectionPreloader != null) {
				collectionPreloader.shutdown();
			}
			userExecutor.logoff();
			// Only the calling thread's internal executor can be reached through the ThreadLocal.
			if (internalExecutor.get() != null) {
				internalExecutor.get().logoff();
			}
			fireChangedEvent(IConnectionProperties.STATE);
			// isLoggedOn is now false, so getSchema searches an empty collection and returns null.
			// getDefaultSchema also returns null, which leaves currentSchema null.
			refresh();
		}
		// These are cleared even when the connection was not logged on.
		defaultSchema = null;
		synonyms = null;
		dbLinks = null;
		loadedSchemas.clear();
		// Unless the password is saved, it is blanked and must be set again before the next logon.
		if (!isSavePassword()) {
			password = "";
		}
	}

	public void refresh() {
		// Requires a non-null current schema. Its name is kept so the same schema can be found
		// again in the rebuilt collection, and the default schema is used when that name no longer
		// exists.
		String schemaName = getCurrentSchema().getName();
		schemas = null;
		users = null;
		roles = null;
		tablespaces = null;
		user = null;
		currentSchema = getSchema(schemaName);
		if (currentSchema == null) {
			currentSchema = getDefaultSchema();
		}
	}

	public IMSchema getDefaultSchema() {
		if (isLoggedOn()) {
			if (defaultSchema == null) {
				// Runs on the calling thread's internal executor. The single row holds the session
				// user, which is used as the schema name.
				IDataset fetch = SqlRunnable.fetch(getSqlExecutor(), new SqlCommand("SELECT USER FROM DUAL"));
				fetch.next();
				defaultSchema = getSchema(fetch.getString(0));
			}
			return defaultSchema;
		} else {
			return null;
		}
	}

	public IModelCollection<IMSchema> getSchemas() {
		if (!isLoggedOn()) {
			return ModelCollection.empty();
		}
		if (schemas == null) {
			schemas = adapter.createModelCollection(IMSchema.class, this);
		}
		return schemas;
	}

	public IMSchema getSchema(String name) {
		return getSchemas().get(name);
	}

	public IMSchema getCurrentSchema() {
		return currentSchema;
	}

	public void setCurrentSchema(IMSchema schema) {
		this.currentSchema = schema;
		fireChangedEvent(IConnectionProperties.SCHEMA);
	}

	public ISqlExecutor createSqlExecutor() throws SqlExecutionException {
		// A second call on the same thread throws IllegalStateException until that executor logs
		// off.
		if (internalExecutor.get() != null) {
			throw new IllegalStateException("Internal SQL executor for thread " + Thread.currentThread() + " already exists.");
		}
		ISqlExecutor sqlExecutor = adapter.createSqlExecutor();
		sqlExecutor.logon(getUserName(), getPassword(), getProperties());
		sqlExecutor.addListener(new SqlExecutionAdapter() {
			@Override
			protected void onLogoff(SqlExecutionEvent anEvent) {
				// Clears the ThreadLocal slot of the thread that delivers the logoff event.
				internalExecutor.set(null);
			}
		});
		allExecutors.put(sqlExecutor, this);
		internalExecutor.set(sqlExecutor);
		return sqlExecutor;
	}

	/**
	 * @return A thread local internally created SqlExecutor. May be null, if none exists. This is necessary if a user (non GUI) executes actions in a separate thread.
	 */
	public ISqlExecutor getSqlExecutor() {
		return internalExecutor.get();
	}

	/**
	 * Provides access to the user executor. This executor is only designated to be used by the user directly.<br>
	 * Use this only if you really have to.
	 * 
	 * @return Returns the final <code>userExecutor</code> field
	 */
	public ISqlExecutor getUserSqlExecutor() {
		return userExecutor;
	}

	public List<ISqlExecutor> getAllExecutors() {
		List<ISqlExecutor> result = new ArrayList<ISqlExecutor>();
		// Scans the shared map and keeps the executors belonging to this instance by identity. The
		// order of the result is unspecified.
		for (Map.Entry<ISqlExecutor, IMConnection> e : allExecutors.entrySet()) {
			if (e.getValue() == this) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	public IModelCollection<IMUser> getUsers() {
		if (!isLoggedOn()) {
			return ModelCollection.empty();
		}
		if (users == null) {
			// The empty collection is stored before load is called, so the field is no longer null
			// while loading runs.
			users = new ModelCollection<IMUser>();
			MUser.load(this);
		}
		return users;
	}

	public IModelCollection<MRole> getRoles() {
		if (!isLoggedOn()) {
			return ModelCollection.empty();
		}
		if (roles == null) {
			roles = new ModelCollection<MRole>();
			MRole.load(this);
		}
		return roles;
	}

	public IModelCollection<MTablespace> getTablespaces() {
		if (!isLoggedOn()) {
			return ModelCollection.empty();
		}
		if (tablespaces == null) {
			tablespaces = new ModelCollection<MTablespace>();
			MTablespace.load(this);
		}
		return tablespaces;
	}

	public boolean isAutoLogon() {
		return autoLogon;
	}

	public void setAutoLogon(boolean autoLogon) {
		// To turn both flags on, set savePassword first; to turn both off, clear autoLogon first.
		// duplicate follows this order.
		if (autoLogon && !isSavePassword()) {
			throw new IllegalStateException("illegal state: requires " + "isSavePasswort() == true");
		}
		this.autoLogon = autoLogon;
	}

	public boolean isSavePassword() {
		return savePassword;
	}

	public void setSavePassword(boolean savePassword) {
		if (!savePassword && isAutoLogon()) {
			throw new IllegalStateException("illegal state: requires " + "isAutoLogon() == false");
		}
		this.savePassword = savePassword;
	}

	public MConnection duplicate() {
		// The copy gets a new random UUID, a fresh CollectionPreloader and the default origin. It
		// is not logged on, so the setters pass checkConnectionIsClosed.
		MConnection dup = new MConnection(adapter, new CollectionPreloader(), null, Origin.DEFAULT);
		dup.setUserName(getUserName());
		dup.setPassword(getPassword());
		dup.setSavePassword(isSavePassword());
		dup.setAutoLogon(isAutoLogon());
		// The copied adapterId, displayName and userName entries are overwritten from the copy's
		// own fields on its next getProperties call.
		dup.getProperties().putAll(getProperties());
		// Replaces the copy's seeded SYS entry with this connection's full set.
		dup.setVisibleSchemaNames(getVisibleSchemaNames());
		dup.setDisplayName(getDisplayName());
		return dup;
	}

	public final UUID getUUID() {
		return uuid;
	}

	public boolean hasSessionPriv(Privilege priv) {
		SqlCommand command = new SqlCommand(SESSION_PRIV, new Object[] {priv.toString()});
		IDataset dataset = SqlRunnable.fetch(getSqlExecutor(), command);
		// True as soon as at least one row exists.
		return dataset.next();
	}

	public IDatabaseAdapter getDatabaseAdapter() {
		return adapter;
	}

	public void setVisibleSchemaNames(String... names) {
		visibleSchemas.clear();
		visibleSchemas.addAll(Arrays.asList(names));
		// While logged on, changing visible schemas reloads the public synonyms and queues them
		// for preloading.
		if (isLoggedOn()) {
			synonyms.reload(false);
			asyncResolveCollection(synonyms);
		}
	}

	public String[] getVisibleSchemaNames() {
		return visibleSchemas.toArray(new String[visibleSchemas.size()]);
	}

	public IModelCollection<IMSchema> getVisibleSchemas() {
		IModelCollection<IMSchema> filtered = new ModelSubCollection<IMSchema>(getSchemas(), new IModelFilter<IMSchema>() {
			public boolean matches(IMSchema anElement) {
				// The default schema always passes, compared by identity, even when its name is
				// not in the set.
				if ((anElement == getDefaultSchema()) || visibleSchemas.contains(anElement.getName())) {
					return true;
				} else {
					return false;
				}
			}
		});
		// For example, when not logged on getSchemas is empty, so the previous result is returned.
		if (filtered.size() == 0 && lastVisibleSchemas != null) {
			return lastVisibleSchemas;
		}
		lastVisibleSchemas = filtered;
		return filtered;
	}

	public void addLoadedSchema(IMSchema aSchema) {
		loadedSchemas.add(aSchema);
	}

	public Set<IMSchema> getLoadedSchemas() {
		// Read-only view that still reflects later additions and the clear on logoff.
		return Collections.unmodifiableSet(loadedSchemas);
	}

	/**
	 * NOTE: this may be unsafe if the connection gets closed from out of the main thread while still rendering.
	 */
	public IModelCollection<MSynonym> getPublicSynonyms() {
		return synonyms;
	}

	/**
	 * NOTE: this may be unsafe if the connection gets closed from out of the main thread while still rendering.
	 */
	public IModelCollection<IMDatabaseLink> getPublicDatabaseLinks() {
		return dbLinks;
	}

	public INamedModel findModel(OraUtil.OraName name, boolean resolveSynonym, Class<? extends INamedModel> expectedClass) {
		INamedModel model = findModel(name, resolveSynonym);
		// Returns null both when nothing is found and when the found model is not of the expected
		// class.
		if (model == null || !expectedClass.isAssignableFrom(model.getClass())) {
			return null;
		}
		return model;
	}

	public INamedModel findModel(OraUtil.OraName name, boolean resolveSynonym) {
		// Example "HR.EMP.ID": HR is a schema, so index becomes 1, EMP is taken from HR's object
		// map, and ID replaces it when EMP is queryable and has that column. With "EMP.ID", EMP is
		// looked up in the current schema instead.
		OraUtil.OraName.Token[] tokens = name.getTokens();
		int index = 0;
		INamedModel selectedToken = null;
		IMSchema aSchema = getSchema(tokens[0].getName());
		if (aSchema != null) {
			selectedToken = aSchema;
			index++;
		}
		if (index < tokens.length) {
			if (aSchema == null) {
				selectedToken = getCurrentSchema().getObjectMap().get(tokens[index].getName());
			} else {
				selectedToken = aSchema.getObjectMap().get(tokens[index].getName());
			}
			if (selectedToken instanceof IQueryable) {
				if (index < (tokens.length - 1)) {
					MColumn column = ((IQueryable) selectedToken).getColumn(tokens[index + 1].getName());
					// When the column is missing, the table or view stays selected.
					if (column != null) {
						selectedToken = column;
					}
				}
			}
		}
		// The synonym fallback applies only when the first token named no schema, nothing was
		// found, and there are one or two tokens. Private synonyms of the user are checked before
		// public ones.
		if (selectedToken == null && index == 0 && tokens.length < 3) {
			selectedToken = getUser().getSynonyms().get(tokens[0].getName());
			if (selectedToken == null) {
				selectedToken = getPublicSynonyms().get(tokens[0].getName());
			}
			if (resolveSynonym && selectedToken instanceof ISynonym) {
				selectedToken = ((ISynonym) selectedToken).getDBO();
			}
			// With two tokens, the second must be a column of a queryable result; otherwise the
			// whole lookup yields null.
			if ((tokens.length == 2)) {
				if (selectedToken instanceof IQueryable) {
					MColumn column = ((IQueryable) selectedToken).getColumn(tokens[1].getName());
					if (column != null) {
						selectedToken = column;
					} else {
						selectedToken = null;
					}
				} else {
					selectedToken = null;
				}
			}
		}
		return selectedToken;
	}

	final public void asyncResolveCollections(IModel modelContainingCollections) {
		// A null preloader disables asynchronous preloading.
		if (collectionPreloader != null) {
			collectionPreloader.preloadCollections(modelContainingCollections);
		}
	}

	public void asyncResolveCollection(IModelCollection<?> collection) {
		if (collectionPreloader != null) {
			collectionPreloader.preloadCollection(collection);
		}
	}

	public ConnectionStatus getStatus() {
		// Depends only on whether the adapter has a driver, not on the logon state.
		if (adapter.getDriver() != null) {
			return ConnectionStatus.READY;
		} else {
			return ConnectionStatus.NO_DRIVER;
		}
	}
}
