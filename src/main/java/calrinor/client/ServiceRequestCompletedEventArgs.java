package calrinor.client;

import calrinor.event.EventArgs;

/**
 * Raised when a service request has completed.
 */
public class ServiceRequestCompletedEventArgs implements EventArgs
{
	private final ServiceRequest request;

	public ServiceRequestCompletedEventArgs(ServiceRequest request)
	{
		this.request = request;
	}

	/**
	 * The completed request; its status tells Success from Failure.
	 */
	public ServiceRequest getRequest()
	{
		return request;
	}
}
