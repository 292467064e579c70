// Stand-in for the platform's result of one write.
package kd.isc.iscb.util.connector;

public class Response {
    private final Object id;
    private final SaveDataType type;
    private final String message;

    public Response(Object id, SaveDataType type, String message) {
        this.id = id;
        this.type = type;
        this.message = message;
    }

    public Object getId() {
        return id;
    }

    public SaveDataType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
