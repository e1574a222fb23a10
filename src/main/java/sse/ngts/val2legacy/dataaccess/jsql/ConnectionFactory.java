/*
 * Keeps the JDBC settings of one database and opens up to three connections lazily. The reader
 * connection auto-commits; the writer and maintenance connections leave commits to their users.
 * The driver, URL, user and password must be set before the first get. The class also builds
 * quoted column lists and the order-confirmation insert text from BusinessConstant, using the
 * identifier quote of whichever connection is open.
 */
package sse.ngts.val2legacy.dataaccess.jsql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import sse.ngts.val2legacy.configuration.BusinessConstant;

/**
 * The three connections of one operator: the reader's (auto-commit), the writer's and the
 * maintenance one (both committed by their users). Each is opened on first use and anew on
 * renew = true.
 */
public class ConnectionFactory implements BusinessConstant {
  private static final Logger log = Logger.getLogger("ConnectionFactory");
  public static final int DB_TYPE_OTHER = 0;
  public static final int DB_TYPE_POSTGRESQL = 4;

  /**
   * These stay empty until the setters run, so a get before setup fails inside open.
   */
  private String driverName = "";
  private String url = "";
  private String userName = "";
  private String password = "";
  private Connection reader = null;
  private Connection writer = null;
  private Connection maintenance = null;

  public synchronized Connection getReaderConnection(boolean renew) throws SQLException {
    // renew closes the current connection first; a failed close is only logged, so a new
    // connection is still opened.
    if (renew || reader == null) {
      closeReaderConnection();
      reader = open(true);
    }
    return reader;
  }

  public synchronized Connection getWriterConnection(boolean renew) throws SQLException {
    if (renew || writer == null) {
      closeWriterConnection();
      writer = open(false);
    }
    return writer;
  }

  public synchronized Connection getDBMaintenanceConnection(boolean renew) throws SQLException {
    if (renew || maintenance == null) {
      closeDBMaintenanceConnection();
      maintenance = open(false);
    }
    return maintenance;
  }

  private Connection open(boolean autoCommit) throws SQLException {
    try {
      // Loading the class registers older drivers with DriverManager; a missing class becomes an
      // SQLException, so callers handle one exception type.
      Class.forName(driverName);
    } catch (ClassNotFoundException e) {
      throw new SQLException("JDBC driver not found: " + driverName, e);
    }
    Connection conn = DriverManager.getConnection(url, userName, password);
    conn.setAutoCommit(autoCommit);
    return conn;
  }

  private void close(Connection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException e) {
        log.warn("Fail to close a connection: " + e.getMessage());
      }
    }
  }

  public synchronized void closeReaderConnection() {
    close(reader);
    // Clearing the field makes the next get open a fresh connection.
    reader = null;
  }

  public synchronized void closeWriterConnection() {
    close(writer);
    writer = null;
  }

  public synchronized void closeDBMaintenanceConnection() {
    close(maintenance);
    maintenance = null;
  }

  public synchronized void close() {
    closeReaderConnection();
    closeWriterConnection();
    closeDBMaintenanceConnection();
  }

  public int getDbType() {
    // Only a jdbc:postgresql: URL is recognised; every other URL counts as DB_TYPE_OTHER.
    return url.startsWith("jdbc:postgresql:") ? DB_TYPE_POSTGRESQL : DB_TYPE_OTHER;
  }

  /** The name in the driver's identifier quote, '"' while no connection is open. */
  public String getQuotedName(String origName) {
    String quote = "\"";
    // The reader's metadata is preferred, then the writer's, then the maintenance one's.
    Connection conn = reader != null ? reader : writer != null ? writer : maintenance;
    if (conn != null) {
      try {
        // JDBC reports " " when the driver does not quote identifiers; trimming it leaves names
        // unquoted.
        quote = conn.getMetaData().getIdentifierQuoteString().trim();
      } catch (SQLException e) {
        log.warn("Fail to read the identifier quote: " + e.getMessage());
      }
    }
    return quote + origName + quote;
  }

  private String quotedList(List<String> cols) {
    StringBuilder sb = new StringBuilder();
    for (String col : cols) {
      // ", " goes before every name except the first.
      sb.append(sb.length() > 0 ? ", " : "").append(getQuotedName(col));
    }
    return sb.toString();
  }

  public String getReqColList(boolean[] branchIdAndBcan) {
    // A null flag array gives only the base request columns.
    return quotedList(BusinessConstant.columns(REQ_COLUMNS, branchIdAndBcan));
  }

  /** " (columns) VALUES(?,...)" of the order-confirmation insert */
  public String getRspInsertHelpStr(boolean[] branchIdAndBcan) {
    List<String> cols = BusinessConstant.columns(RSP_COLUMNS, branchIdAndBcan);
    // 18 base columns plus branchid give 19 columns and "?," 18 times followed by "?", which is 19
    // markers.
    return " (" + quotedList(cols) + ") VALUES(" + "?,".repeat(cols.size() - 1) + "?)";
  }

  public String getTrdColList() {
    return quotedList(Arrays.asList(TRD_COLUMNS));
  }

  /** SQL error texts go to the operator's log. */
  public boolean needShowSQLExceptionMsg() {
    return true;
  }

  public String getDriverName() {
    return driverName;
  }

  public void setDriverName(String driverName) {
    this.driverName = driverName;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
