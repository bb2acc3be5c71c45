/*
 * Declares an empty package-level class with no fields or methods.
 */
package unnamed;

class Holder
{
}
