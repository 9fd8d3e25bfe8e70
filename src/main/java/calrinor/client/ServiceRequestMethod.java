package calrinor.client;

/**
 * The HTTP method of a service request.
 */
public enum ServiceRequestMethod
{
	Get,
	Post,
	Put,
	Delete
}
