/*
 * Subclass of Incident that declares no members, inheriting all its behavior.
 */
package mobi.zallenex.models.incident;

public class CPRIncident extends Incident {
}
