/*
 * Status codes with reason phrases; HttpSession writes NOT_FOUND as the line "HTTP/1.1 404 Not
 * Found".
 */
package app.net.response;

/**
 * HTTP status codes the content server answers with.
 */
public enum Status {
	OK(200, "OK"),
	PARTIAL_CONTENT(206, "Partial Content"),
	BAD_REQUEST(400, "Bad Request"),
	NOT_FOUND(404, "Not Found"),
	INTERNAL_ERROR(500, "Internal Server Error");

	private final int code;
	private final String description;

	Status(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return this.code;
	}

	public String getDescription() {
		return this.description;
	}
}
