/*
 * Abstract base with no members of its own for Animation.Field2 implementations.
 */
package unnamed;

public abstract class EffectMarker implements Animation.Field2
{
}
