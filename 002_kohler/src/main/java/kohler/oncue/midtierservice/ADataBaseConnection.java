/*
 * Keeps two in-memory maps of parameter definitions read from the host_view_parameter_definition
 * view and hands out database connections built from a properties file. Both maps are first filled
 * when the class loads and can later be refreshed in place by updateParameterDefinition, which
 * also triggers the event-definition refresh. PdiType holds one definition's data type, divider
 * and display text and does the byte/string conversion for it; toStringForHumanEyes and
 * toBytesFromStringForHumanEyes look a pdi id up in the pdi-keyed map and delegate to it.
 * getMyConnection keeps one reusable connection per caller key, while getOneTimeConnection returns
 * a fresh connection the caller must close.
 */
package kohler.oncue.midtierservice;

import exception.SendRequestException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import kohler.oncue.Identifiers;
import kohler.oncue.midtierservice.datacarrier.EventCarrier;
import kohler.oncue.midtierservice.datacarrier.ParameterCarrier;
import kohler.oncue.midtierservice.datatype.DataType;

/**
 * Base for database access; its static initializer loads both parameter-definition maps and runs
 * the first time the class is used, so a database failure then leaves the maps empty.
 */
public abstract class ADataBaseConnection {

    /**
     * One parameter definition: an id (the pdi id or the definition id, depending on which map
     * holds it), a data type chosen from a type name, and the divider passed to every conversion.
     */
    public static class PdiType implements Serializable {

        private static final long serialVersionUID = 1L;
        private final int id;
        private final DataType datatype;
        private final int divider;
        private final String displayName;
        private final String unitName;

        public PdiType(int id, String typename, int divider, String displayName, String unitName) {
            this.id = id;
            this.displayName = displayName;
            this.unitName = unitName;

            // A null type name becomes "", which matches no case and falls to Unkown; unsigned
            // names share the signed type, so "UInt16" decodes as Int16 and "UInt32" as Int32.
            switch (null == typename ? "" : typename) {
                case "Int16":
                case "UInt16":
                    this.datatype = DataType.Int16;
                    break;
                case "Int32":
                case "UInt32":
                    this.datatype = DataType.Int32;
                    break;
                case "DateTime":
                    this.datatype = DataType.DateTime;
                    break;
                case "Boolean":
                    this.datatype = DataType.Boolean;
                    break;
                case "String":
                    this.datatype = DataType.String;
                    break;
                case "Enum":
                    this.datatype = DataType.Enum;
                    break;
                case "IPv4Address":
                    this.datatype = DataType.IPv4Address;
                    break;
                case "Version":
                    this.datatype = DataType.Version;
                    break;
                case "Version16":
                    this.datatype = DataType.Version16;
                    break;
                case "ProductId":
                    this.datatype = DataType.ProductId;
                    break;
                default:
                    this.datatype = DataType.Unkown;
            }

            this.divider = divider;
        }

        public int getId() {
            return this.id;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public String getUnitName() {
            return this.unitName;
        }

        /**
         * Decoding and encoding both go through the chosen DataType with this definition's
         * divider, so a divider of 10 is applied both ways.
         */
        public String toString(byte[] bytes) {
            return this.datatype.toString(bytes, this.divider);
        }

        public byte[] toBytes(String strValue) throws SendRequestException {
            return this.datatype.toBytes(strValue, this.divider);
        }
    }

    /**
     * Keyed by pdi id; each value's id is the matching parameter-definition id.
     */
    private static Map<Integer, PdiType> pdiToParameterDefinitions;
    /**
     * Keyed by parameter-definition id; each value's id is the pdi id, the reverse of the map
     * above.
     */
    private static Map<Integer, PdiType> parameterDefinitionsToPdi;

    /**
     * Returns the field itself, so callers see later in-place refreshes.
     */
    public static Map<Integer, PdiType> getPdiMap() {
        return pdiToParameterDefinitions;
    }

    public static void updateParameterDefinition() {

        // The pooled connection under key 1 is reused and stays open; only the statement and
        // result set are closed here.
        try (PreparedStatement preparedStmt = getMyConnection(1).prepareStatement("SELECT * FROM host_view_parameter_definition")) {
            try (ResultSet rs = preparedStmt.executeQuery()) {
                Map<Integer, PdiType> newParameterDefinitionsToPdi = new Hashtable<>();
                Map<Integer, PdiType> newPdiToParameterDefinitions = new Hashtable<>();
                // Key 0 is put into the fresh map, so the removal step below never drops the
                // Unkown placeholder.
                newPdiToParameterDefinitions.put(0, new PdiType(0, "Unkown", 1, null, null));

                while (rs.next()) {
                    int parameterDefinitionId = rs.getInt("id");
                    // The pdi id is narrowed to 16 bits, so a stored 40000 becomes -25536 and must
                    // match keys built the same way.
                    int pdiId = (short) rs.getInt("pdiid");
                    String typename = rs.getString("typeName");
                    String displayName = rs.getString("displayName");
                    String unitname = rs.getString("unitName");
                    
                    // The product pdi is decoded as ProductId, whatever type name the row gives.
                    if (Identifiers.ParameterIdForProduct == pdiId) {
                        typename = "ProductId";
                    }

                    int divider = rs.getInt("divider");
                    // A stored divider of 0 is replaced by 1, so conversions receive 1 rather than
                    // 0.
                    if (0 == divider) {
                        divider = 1;
                    }
                    newParameterDefinitionsToPdi.put(parameterDefinitionId, new PdiType(pdiId, typename, divider, displayName, unitname));
                    // If two rows share a pdi id, the later row overwrites the earlier one in this
                    // map.
                    newPdiToParameterDefinitions.put(pdiId, new PdiType(parameterDefinitionId, typename, divider, displayName, unitname));
                }

                // drop entries no longer present, then merge in the fresh ones
                Set<Integer> tobeRemoved = new HashSet<>(parameterDefinitionsToPdi.keySet());
                tobeRemoved.removeAll(newParameterDefinitionsToPdi.keySet());
                for (Integer i : tobeRemoved) {
                    parameterDefinitionsToPdi.remove(i);
                }
                // Existing map objects are edited rather than replaced, so anything holding them
                // keeps working with the same instances.
                parameterDefinitionsToPdi.putAll(newParameterDefinitionsToPdi);

                tobeRemoved = new HashSet<>(pdiToParameterDefinitions.keySet());
                tobeRemoved.removeAll(newPdiToParameterDefinitions.keySet());
                for (Integer i : tobeRemoved) {
                    pdiToParameterDefinitions.remove(i);
                }
                pdiToParameterDefinitions.putAll(newPdiToParameterDefinitions);
            }
        } catch (Exception ex) {
            // A failing query or row read stops before the merge, leaving both maps with their
            // previous contents.
            Logger.getLogger(ParameterCarrier.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Runs whether or not the parameter load succeeded.
        EventCarrier.updateEventDefinition();
    }

    /**
     * Not pooled: each call opens a new connection that the caller owns and must close.
     */
    public static Connection getOneTimeConnection() throws Exception {
        return getConnection();
    }

    /**
     * Returns null for a pdi id with no definition; id 0 yields the Unkown placeholder.
     */
    public static PdiType getParameterType(int pdiId) {
        return pdiToParameterDefinitions.get(pdiId);
    }

    /**
     * Server, port, user, password and database name come from OncueDatabaseServer.txt, read once
     * from the working directory.
     */
    private static Connection getConnection() throws Exception {
        // The instance constructor replaces the properties with an empty set, which makes the next
        // call here reread the file.
        if (null == databaseServerProperties || databaseServerProperties.isEmpty()) {
            fetchConfig();
        }
        String serverName = databaseServerProperties.getProperty("server");
        String username = databaseServerProperties.getProperty("user");
        String password = databaseServerProperties.getProperty("password");
        String port = databaseServerProperties.getProperty("port");
        String databaseName = databaseServerProperties.getProperty("database");
        String connString = "jdbc:mysql://" + serverName + ":" + port + "/"
                + databaseName;
        return DriverManager.getConnection(connString, username, password);
    }

    private static Connection getLocalConnection() throws SQLException {
        String serverName = "localhost";
        String username = "<LOCAL_DB_USER>";
        String password = "<LOCAL_DB_PASSWORD>";
        String port = "3307";
        String databaseName = "oncuedata";
        String connString = "jdbc:mysql://" + serverName + ":" + port + "/"
                + databaseName;
        return DriverManager.getConnection(connString, username, password);
    }

    /**
     * One connection per key object, compared by equals and hashCode; Hashtable rejects a null key
     * with NullPointerException.
     */
    static Map<Object, Connection> connectionPool;

    /**
     * Creates the pool on first use, then opens a connection for a new key, reopens one that was
     * closed, or closes and replaces one that fails the validity check.
     */
    public static Connection getMyConnection(Object obj) throws Exception {
        if (null == connectionPool) {
            connectionPool = new Hashtable<>();
        }

        if (null == connectionPool.get(obj)) {
            connectionPool.put(obj, getConnection());
        } else {
            if (connectionPool.get(obj).isClosed()) {
                connectionPool.put(obj, getConnection());
            } else if (!connectionPool.get(obj).isValid(1)) {
                try {
                    connectionPool.get(obj).close();
                } catch (SQLException ignored) { }
                connectionPool.put(obj, getConnection());
            }
        }

        return connectionPool.get(obj);
    }

    static Properties databaseServerProperties;

    /**
     * Each new instance discards any loaded server settings.
     */
    public ADataBaseConnection() {
        databaseServerProperties = new Properties();
    }

    /**
     * Loads the settings into the shared properties, creating them if null; an IOException is
     * rethrown as a plain Exception with a fixed message.
     */
    private static void fetchConfig() throws Exception {
        //open io to read file.
        InputStream input = null;

        if (null == databaseServerProperties) {
            databaseServerProperties = new Properties();
        }

        try {
            input = new FileInputStream("OncueDatabaseServer.txt");
            databaseServerProperties.load(input);

        } catch (IOException ex) {
            // The finally block still closes the stream after this throw.
            throw new Exception("Cannot open and load database server properties file.");
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(ADataBaseConnection.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public static String toStringForHumanEyes(int parameterId, byte[] bytes) throws UnsupportedEncodingException {
        // Null bytes give an empty string rather than an exception.
        if (null == bytes) {
            return "";
        }

        String rv = "";

        // The lookup is by pdi id; an id with no definition is decoded as Unkown with divider 1
        // instead of failing.
        if (pdiToParameterDefinitions.containsKey(parameterId)) {
            PdiType type = pdiToParameterDefinitions.get(parameterId);
            rv = type.toString(bytes);
        } else {
            rv = DataType.Unkown.toString(bytes, 1);
        }
        return rv;
    }

    public static byte[] toBytesFromStringForHumanEyes(int parameterId, String strValue) throws Exception {
        // Unlike decoding, encoding has no fallback: an unknown pdi id raises an exception naming
        // the id.
        if (pdiToParameterDefinitions.containsKey(parameterId)) {
            PdiType type = pdiToParameterDefinitions.get(parameterId);
            return type.toBytes(strValue);
        } else {
            throw new Exception("Pdiid of " + parameterId + " doesn't exist in parameterdefinitions table.");
        }
    }

    static { // static initializer

        // Concurrent maps here; a later refresh builds Hashtables and merges them into these same
        // instances.
        parameterDefinitionsToPdi = new ConcurrentHashMap<>();
        pdiToParameterDefinitions = new ConcurrentHashMap<>();
        // Same Unkown placeholder under key 0 as the refresh adds, so pdi 0 always resolves.
        pdiToParameterDefinitions.put(0, new PdiType(0, "Unkown", 1, null, null));

        // load and cache parameter definitions
        try ( Connection connection = getMyConnection(1); PreparedStatement preparedStmt = connection.prepareStatement("SELECT * FROM host_view_parameter_definition"); ResultSet rs = preparedStmt.executeQuery()) {

            while (rs.next()) {
                int parameterDefinitionId = rs.getInt("id");
                // Same 16-bit narrowing, product override and zero-divider rule as in
                // updateParameterDefinition, so both loads produce matching keys.
                int pdiId = (short) rs.getInt("pdiid");
                String typename = rs.getString("typeName");
                String displayName = rs.getString("displayName");
                String unitname = rs.getString("unitName");
                
                if (Identifiers.ParameterIdForProduct == pdiId) {
                    typename = "ProductId";
                }

                int divider = rs.getInt("divider");
                if (0 == divider) {
                    divider = 1;
                }
                parameterDefinitionsToPdi.put(parameterDefinitionId, new PdiType(pdiId, typename, divider, displayName, unitname));
                pdiToParameterDefinitions.put(pdiId, new PdiType(parameterDefinitionId, typename, divider, displayName, unitname));
            }
        } catch (Exception ex) {
            Logger.getLogger(ParameterCarrier.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Runs after the load, so the connection made for it by getMyConnection(1), closed above,
        // is dropped from the pool.
        connectionPool = new Hashtable<>();
    }
}
