package calrinor.client;

/**
 * The state of a service request. Success and Failure complete it.
 */
public enum ServiceRequestStatus
{
	NotStarted,
	Success,
	Failure
}
