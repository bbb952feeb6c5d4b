package de.weltevo.whitelist.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * This is the connection to the MySQL/MariaDB database that holds the whitelist. Every statement
 * throws an SQLException while there is no connection, so the callers answer with noconnection.
 */
public class MySQL {

    String host;
    int port;
    String database;
    String user;
    String password;
    Connection con;

    public MySQL(String host, int port, String database, String user, String password){
        this.host = host;
        this.port = port;
        this.database = database;
        this.user = user;
        this.password = password;
    }

    public void connect() throws SQLException {
        con = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
    }

    public void close(){
        try {
            if(con != null){
                con.close();
            }
        } catch (SQLException ignored) {
        }
        con = null;
    }

    public boolean isConnected(){
        return con != null;
    }

    /**
     * This runs a statement that changes rows. Each value fills the next '?' of the statement.
     */
    public void update(String qry, Object... values) throws SQLException {
        try (PreparedStatement ps = prepare(qry, values)) {
            ps.executeUpdate();
        }
    }

    /**
     * This runs a query and returns the first column of every row it finds.
     */
    public ArrayList<String> query(String qry, Object... values) throws SQLException {
        ArrayList<String> result = new ArrayList<>();
        try (PreparedStatement ps = prepare(qry, values); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    private PreparedStatement prepare(String qry, Object... values) throws SQLException {
        if(con == null){
            throw new SQLException("There is no connection to the database.");
        }
        PreparedStatement ps = con.prepareStatement(qry);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        return ps;
    }
}
