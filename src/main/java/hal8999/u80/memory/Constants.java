/*
 * Holds two package-level String constants, both set to null.
 */
package hal8999.u80.memory;

final class Constants {

    static final String firstName = null;

    static final String secondName = null;

}
