package pridaza.petrol.prevozi.api;

/**
 * Common base of the models parsed from the prevoz.org JSON API. Field names of the subclasses are
 * the JSON keys as they are, since those responses are parsed without a naming policy.
 */
public abstract class PrevoziObject {
}
