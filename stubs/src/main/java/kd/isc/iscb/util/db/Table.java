// Stand-in for the platform's database table description; the connector only names the type.
package kd.isc.iscb.util.db;

public class Table {
}
