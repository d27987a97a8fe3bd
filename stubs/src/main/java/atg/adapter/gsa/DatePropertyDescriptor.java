// Stand-in for the host platform's class: a date or timestamp property.
package atg.adapter.gsa;

public class DatePropertyDescriptor extends GSAPropertyDescriptor {
}
