/*
 * Holds one linear equation used in pivoting, in the form key = constant + sum of coefficient
 * times variable, with the terms kept in a RowVariables store. Builder methods such as
 * initDifference or initFromRatio fill a fresh row with a constraint's terms. resolvePending then
 * substitutes variables that are fixed, aliased or already the key of a row in system.g, and
 * repeats until none are left. pivot moves a chosen variable into the key position, and
 * findPivotVariable and findLeavingVariable pick which variable that should be. Several steps flag
 * the row complete once it has no terms left, and the substitution helpers also set system.a_4
 * when uq3.t holds.
 */
package unnamed;

import java.util.ArrayList;

public class LinearRow implements uq3.a {
    /**
     * The variable this row is solved for. It stays null until pivot or initFromVariable sets it,
     * and describe prints 0 in its place.
     */
    public LinearVariable keyVariable;
    public RowVariables variables;
    /**
     * Right-hand-side constant. The fixed, alias and row substitutions fold their values into it,
     * and pivot rescales it together with the terms.
     */
    public float constant;
    public boolean isLocked;
    /**
     * Scratch list used only inside resolvePending. Variables are collected here before
     * substitution because substituting edits the store being scanned; the list is cleared after
     * each pass.
     */
    public ArrayList pendingVariables;
    /**
     * Set when pivotStep or a substitution helper empties the terms, or when initFromVariable
     * builds the row. clearState resets it, but clear does not.
     */
    public boolean isComplete;

    /**
     * Leaves variables null, so a term store must be assigned before any method that reads terms;
     * the Visitor constructor creates an ArrayVariables store instead.
     */
    public LinearRow() {
        this.keyVariable = null;
        this.constant = 0.0f;
        this.isLocked = false;
        this.pendingVariables = new ArrayList();
        this.isComplete = false;
    }

    public LinearRow(final Visitor visitor) {
        this.keyVariable = null;
        this.constant = 0.0f;
        this.isLocked = false;
        this.pendingVariables = new ArrayList();
        this.isComplete = false;
        this.variables = new ArrayVariables(this, visitor);
    }

    /**
     * findPivotVariable uses this as a tie-breaker: a variable is eligible when its usageCount is
     * at most 1. Only the variable argument is read.
     */
    public final boolean isEligible(final LinearVariable variable, final uq3 system) {
        return variable.usageCount <= 1;
    }

    // Weights the variable by its strength level
    @Override
    public void a(final LinearVariable variable) {
        // Each strength step above 1 multiplies the weight by 1000, so strength 3 puts the
        // variable in with 1000000. Strengths not listed, such as 0 or 1, keep a weight of 1.
        float weight = 1.0f;
        switch (variable.strength) {
            case 2:
                weight = 1000.0f;
                break;
            case 3:
                weight = 1000000.0f;
                break;
            case 4:
                weight = 1.0E9f;
                break;
            case 5:
                weight = 1.0E12f;
                break;
        }
        this.variables.putVariable(variable, weight);
    }

    @Override
    public LinearVariable getKey() {
        return this.keyVariable;
    }

    /**
     * Replaces a fixed variable by its value. With coefficient 2 and fixedValue 5, the constant
     * grows by 10 and the term disappears. Null and non-fixed variables are left alone, and with
     * detach the variable also drops this row from its own row list.
     */
    public void addSingleVariable(final uq3 system, final LinearVariable variable, final boolean detach) {
        if (variable != null) {
            if (variable.isFixed) {
                final float variableCoefficient = this.variables.getVariableCoefficient(variable);
                this.constant += variableCoefficient * variable.fixedValue;
                this.variables.removeVariable(variable, detach);
                if (detach) {
                    variable.removeRow(this);
                }
                if (uq3.t && this.variables.getSize() == 0) {
                    this.isComplete = true;
                    system.a_4 = true;
                }
            }
        }
    }

    @Override
    public void c(final uq3.a row) {
        // Copies the terms of another LinearRow and drops this row's key. The constant and
        // isComplete keep their values, and any other row type leaves this row untouched.
        if (row instanceof LinearRow) {
            final LinearRow source = (LinearRow) row;
            this.keyVariable = null;
            this.variables.clear();
            for (int i = 0; i < source.variables.getSize(); ++i) {
                this.variables.addVariableWeighted(source.variables.getVariable(i), source.variables.getCoefficient(i), true);
            }
        }
    }

    @Override
    public void clear() {
        this.variables.clear();
        this.keyVariable = null;
        this.constant = 0.0f;
    }

    @Override
    public LinearVariable b(final uq3 system, final boolean[] excludedIds) {
        return this.findLeavingVariable(excludedIds, null);
    }

    public LinearVariable pickPivotExcluding(final LinearVariable excluded) {
        return this.findLeavingVariable(null, excluded);
    }

    /**
     * Picks the term with the most negative coefficient among SLACK and ERROR variables, skipping
     * ids flagged in excludedIds and the variable passed as excluded. For example, terms slack -1,
     * error -3 and slack +2 give the error variable. The strict comparison keeps the first of
     * equal coefficients, and null comes back when no term qualifies. When excludedIds is given,
     * it must be long enough to cover every variable id.
     */
    public final LinearVariable findLeavingVariable(final boolean[] excludedIds, final LinearVariable excluded) {
        final int size = this.variables.getSize();
        LinearVariable linearVariable = null;
        float minCoefficient = 0.0f;
        for (int i = 0; i < size; ++i) {
            final float coefficient = this.variables.getCoefficient(i);
            if (coefficient < 0.0f) {
                final LinearVariable variable = this.variables.getVariable(i);
                if (((excludedIds == null) || !excludedIds[variable.id]) && variable != excluded && (variable.type == LinearVariable.VariableType.SLACK || variable.type == LinearVariable.VariableType.ERROR) && coefficient < minCoefficient) {
                    minCoefficient = coefficient;
                    linearVariable = variable;
                }
            }
        }
        return linearVariable;
    }

    // Prefers unrestricted variables; falls back to restricted ones with a negative coefficient
    public LinearVariable findPivotVariable(final uq3 system) {
        // Among UNRESTRICTED variables of any sign, the smallest coefficient wins. A winner that
        // fails isEligible is displaced by a later eligible one, even one with a larger
        // coefficient: u1 at -5 with usageCount 3, then u2 at -1 with usageCount 1, returns u2,
        // yet a further u3 at -4 would win again whether eligible or not. Other variables count
        // only with a negative coefficient and only until an unrestricted candidate exists. Even
        // then, any unrestricted variable later in the row still wins.
        final int size = this.variables.getSize();
        LinearVariable candidate = null;
        float bestValue = 0.0f;
        float bestRestrictedValue = 0.0f;
        LinearVariable restrictedCandidate = null;
        boolean eligible = false;
        boolean restrictedEligible = false;
        for (int k = 0; k < size; ++k) {
            final float coefficient = this.variables.getCoefficient(k);
            final LinearVariable variable = this.variables.getVariable(k);
            if (variable.type == LinearVariable.VariableType.UNRESTRICTED) {
                if (candidate == null) {
                    eligible = this.isEligible(variable, system);
                } else {
                    if (!(bestValue > coefficient)) {
                        if (!eligible && this.isEligible(variable, system)) {
                            bestValue = coefficient;
                            candidate = variable;
                            eligible = true;
                        }
                        continue;
                    }
                    eligible = this.isEligible(variable, system);
                }
                candidate = variable;
                bestValue = coefficient;
            } else {
                if (candidate != null) {
                    continue;
                }
                if (!(coefficient < 0.0f)) {
                    continue;
                }
                if (restrictedCandidate == null) {
                    restrictedEligible = this.isEligible(variable, system);
                } else {
                    if (!(bestRestrictedValue > coefficient)) {
                        if (!restrictedEligible && this.isEligible(variable, system)) {
                            bestRestrictedValue = coefficient;
                            restrictedCandidate = variable;
                            restrictedEligible = true;
                        }
                        continue;
                    }
                    restrictedEligible = this.isEligible(variable, system);
                }
                restrictedCandidate = variable;
                bestRestrictedValue = coefficient;
            }
        }
        if (candidate != null) {
            return candidate;
        }
        return restrictedCandidate;
    }

    /**
     * Returns true when findPivotVariable finds nothing, which tells the caller no further pivot
     * is possible; otherwise the row is pivoted on that variable. In both cases an empty term
     * store marks the row complete.
     */
    public boolean pivotStep(final uq3 system) {
        final LinearVariable pivotVariable = this.findPivotVariable(system);
        boolean finished = false;
        if (pivotVariable == null) {
            finished = true;
        } else {
            this.pivot(pivotVariable);
        }
        if (this.variables.getSize() == 0) {
            this.isComplete = true;
        }
        return finished;
    }

    @Override
    public String toString() {
        return this.describe();
    }

    /**
     * Full reset, isComplete included, so the row can be reused.
     */
    public void clearState() {
        this.keyVariable = null;
        this.variables.clear();
        this.constant = 0.0f;
        this.isComplete = false;
    }

    /**
     * Renders the row as text, with variables printed by their toString. For example, key x,
     * constant 3 and terms y -2 and z 1 give "x = 3.0 - 2.0 y + z". A leading negative term gets
     * "- ", coefficients of plus or minus 1 print without a number, and zero coefficients and null
     * variables are skipped. A row with no terms and a zero constant ends in "0.0".
     */
    public String describe() {
        String s;
        if (this.keyVariable == null) {
            s = new StringBuilder("").append("0").toString();
        } else {
            s = "" + this.keyVariable;
        }
        String s2 = s + " = ";
        boolean hasTerms = false;
        if (this.constant != 0.0f) {
            s2 += this.constant;
            hasTerms = true;
        }
        for (int size = this.variables.getSize(), i = 0; i < size; ++i) {
            final LinearVariable variable = this.variables.getVariable(i);
            if (variable != null) {
                float coefficient = this.variables.getCoefficient(i);
                if (coefficient != 0.0f) {
                    final String string = variable.toString();
                    if (hasTerms) {
                        if (coefficient > 0.0f) {
                            s2 += " + ";
                        } else {
                            s2 += " - ";
                            coefficient *= -1.0f;
                        }
                    } else if (coefficient < 0.0f) {
                        s2 += "- ";
                        coefficient *= -1.0f;
                    }
                    if (coefficient == 1.0f) {
                        s2 += string;
                    } else {
                        s2 = s2 + coefficient + " " + string;
                    }
                    hasTerms = true;
                }
            }
        }
        if (!hasTerms) {
            s2 += "0.0";
        }
        return s2;
    }

    /**
     * Replaces an alias variable by the entry system.n.d[aliasIndex], keeping its coefficient and
     * adding coefficient times aliasDelta to the constant. With coefficient 3 and aliasDelta 2,
     * the constant grows by 6. Null and non-alias variables are ignored.
     */
    public void addBoundedVariable(final uq3 system, final LinearVariable variable, final boolean detach) {
        if (variable == null) {
            return;
        }
        if (!variable.isAlias) {
            return;
        }
        final float variableCoefficient = this.variables.getVariableCoefficient(variable);
        this.constant += variableCoefficient * variable.aliasDelta;
        this.variables.removeVariable(variable, detach);
        if (detach) {
            variable.removeRow(this);
        }
        // The coefficient was read before the removal, so the target receives the same factor the
        // alias had.
        this.variables.addVariableWeighted(system.n.d[variable.aliasIndex], variableCoefficient, detach);
        if (uq3.t && this.variables.getSize() == 0) {
            this.isComplete = true;
            system.a_4 = true;
        }
    }

    /**
     * Fails for a keyless row, and for a row whose non-UNRESTRICTED key would take a negative
     * value because the constant is below 0.
     */
    public boolean isPivotable() {
        return this.keyVariable != null && (this.keyVariable.type == LinearVariable.VariableType.UNRESTRICTED || !(this.constant < 0.0f));
    }

    /**
     * Solves the row for the given variable. The old key re-enters the terms with -1 and loses its
     * rowIndex, so resolvePending no longer treats it as defined by a row. The new variable's
     * coefficient is removed and negated, and the constant and all terms are rescaled by it. For x
     * = 4 + 2v, the factor is -2 and the constant becomes 4 / -2 = -2. A factor of exactly 1 skips
     * the rescale.
     */
    public void pivot(final LinearVariable variable) {
        if (this.keyVariable != null) {
            this.variables.putVariable(this.keyVariable, -1.0f);
            this.keyVariable.rowIndex = -1;
            this.keyVariable = null;
        }
        final float coefficient = this.variables.removeVariable(variable, true) * -1.0f;
        this.keyVariable = variable;
        if (coefficient == 1.0f) {
            return;
        }
        this.constant /= coefficient;
        this.variables.scaleAll(coefficient);
    }

    /**
     * Adds another row into this one, using the factor addRowScaled returns, and applies the same
     * factor to that row's constant. With detach, row.keyVariable must be non-null, since this row
     * is removed from that key's row list.
     */
    public void addRowToRow(final uq3 system, final LinearRow row, final boolean detach) {
        final float scale = this.variables.addRowScaled(row, detach);
        this.constant += row.constant * scale;
        if (detach) {
            row.keyVariable.removeRow(this);
        }
        if (uq3.t && this.keyVariable != null && this.variables.getSize() == 0) {
            this.isComplete = true;
            system.a_4 = true;
        }
    }

    // Repeatedly substitutes variables that are defined by rows, fixed or aliased
    public void resolvePending(final uq3 system) {
        // When system.g is empty nothing is substituted at all, not even fixed or alias variables.
        if (system.g.length == 0) {
            return;
        }
        boolean done = false;
        // Each pass gathers every fixed, aliased or row-bound variable first and only then
        // substitutes them. Passes repeat because a substituted row or alias target can bring in
        // new such variables, and the loop ends on the first pass that finds none.
        while (!done) {
            for (int size = this.variables.getSize(), i = 0; i < size; ++i) {
                final LinearVariable variable = this.variables.getVariable(i);
                if (variable.rowIndex != -1 || variable.isFixed || variable.isAlias) {
                    this.pendingVariables.add(variable);
                }
            }
            final int pendingCount = this.pendingVariables.size();
            if (pendingCount > 0) {
                for (int j = 0; j < pendingCount; ++j) {
                    final LinearVariable linearVariable = (LinearVariable) this.pendingVariables.get(j);
                    // A variable that is fixed as well as aliased or row-bound is handled as
                    // fixed. The row in system.g is used only when neither flag is set.
                    if (linearVariable.isFixed) {
                        this.addSingleVariable(system, linearVariable, true);
                    } else if (linearVariable.isAlias) {
                        this.addBoundedVariable(system, linearVariable, true);
                    } else {
                        this.addRowToRow(system, system.g[linearVariable.rowIndex], true);
                    }
                }
                this.pendingVariables.clear();
                continue;
            }
            done = true;
        }
        if (uq3.t && this.keyVariable != null && this.variables.getSize() == 0) {
            this.isComplete = true;
            system.a_4 = true;
        }
    }

    /**
     * Encodes second - first + weight times (third - fourth) and returns this row for chaining.
     */
    public LinearRow addQuad(final LinearVariable first, final LinearVariable second, final LinearVariable third, final LinearVariable fourth, final float weight) {
        this.variables.putVariable(first, -1.0f);
        this.variables.putVariable(second, 1.0f);
        this.variables.putVariable(third, weight);
        this.variables.putVariable(fourth, -weight);
        return this;
    }

    /**
     * Sets the constant to 0 and chooses one of four term patterns. Equal n and n3, or n2 equal to
     * 0, give first - second + fourth - third, so this case wins even when n and n3 are both 0.
     * Otherwise n equal to 0 keeps first - second, and n3 equal to 0 keeps third - fourth. In the
     * remaining case the factor is n/n2 divided by n3/n2: n = 2, n2 = 4 and n3 = 8 give 0.5 / 2 =
     * 0.25 on fourth and -0.25 on third.
     */
    public LinearRow setSplitEquality(final float n, final float n2, final float n3, final LinearVariable first, final LinearVariable second, final LinearVariable third, final LinearVariable fourth) {
        this.constant = 0.0f;
        if (n2 == 0.0f || n == n3) {
            this.variables.putVariable(first, 1.0f);
            this.variables.putVariable(second, -1.0f);
            this.variables.putVariable(fourth, 1.0f);
            this.variables.putVariable(third, -1.0f);
        } else if (n == 0.0f) {
            this.variables.putVariable(first, 1.0f);
            this.variables.putVariable(second, -1.0f);
        } else if (n3 == 0.0f) {
            this.variables.putVariable(third, 1.0f);
            this.variables.putVariable(fourth, -1.0f);
        } else {
            final float n4 = n / n2 / (n3 / n2);
            this.variables.putVariable(first, 1.0f);
            this.variables.putVariable(second, -1.0f);
            this.variables.putVariable(fourth, n4);
            this.variables.putVariable(third, -n4);
        }
        return this;
    }

    /**
     * When second and third are the same variable, the row is first + fourth - 2 times second.
     * Otherwise ratio picks the mix. At 0 or below it keeps second - first with constant
     * firstMargin; at 1 or above it keeps third - fourth with constant -secondMargin. Between
     * them, first and second get weight 1 - ratio and third and fourth get weight ratio.
     */
    public LinearRow initFromRatio(final LinearVariable first, final LinearVariable second, final int firstMargin, final float ratio, final LinearVariable third, final LinearVariable fourth, final int secondMargin) {
        if (second == third) {
            this.variables.putVariable(first, 1.0f);
            this.variables.putVariable(fourth, 1.0f);
            this.variables.putVariable(second, -2.0f);
            return this;
        }
        // This branch is the general formula multiplied by 2, so the weights are plus or minus 1
        // and the constant is secondMargin - firstMargin.
        if (ratio == 0.5f) {
            this.variables.putVariable(first, 1.0f);
            this.variables.putVariable(second, -1.0f);
            this.variables.putVariable(third, -1.0f);
            this.variables.putVariable(fourth, 1.0f);
            // When neither margin is above 0, the constant is not assigned and keeps its earlier
            // value; the same holds in the general branch below.
            if (firstMargin > 0 || secondMargin > 0) {
                this.constant = -firstMargin + secondMargin;
            }
        } else if (ratio <= 0.0f) {
            this.variables.putVariable(first, -1.0f);
            this.variables.putVariable(second, 1.0f);
            this.constant = firstMargin;
        } else if (ratio >= 1.0f) {
            this.variables.putVariable(fourth, -1.0f);
            this.variables.putVariable(third, 1.0f);
            this.constant = -secondMargin;
        } else {
            // For example, ratio 0.25 with margins 8 and 4 gives weights 0.75 and 0.25 and a
            // constant of -8 times 0.75 + 4 times 0.25 = -5.
            final float n = 1.0f - ratio;
            this.variables.putVariable(first, 1.0f * n);
            this.variables.putVariable(second, -1.0f * n);
            this.variables.putVariable(third, -1.0f * ratio);
            this.variables.putVariable(fourth, 1.0f * ratio);
            if (firstMargin > 0 || secondMargin > 0) {
                this.constant = -firstMargin * n + secondMargin * ratio;
            }
        }
        return this;
    }

    /**
     * Makes the row key = value with no terms, stores value as the key's fixedValue and marks the
     * row complete.
     */
    public LinearRow initFromVariable(final LinearVariable keyVariable, final int value) {
        (this.keyVariable = keyVariable).fixedValue = value;
        this.constant = value;
        this.isComplete = true;
        return this;
    }

    @Override
    public boolean isEmpty() {
        return this.keyVariable == null && this.constant == 0.0f && this.variables.getSize() == 0;
    }

    public LinearRow addErrorVariables(final uq3 system, final int strength) {
        this.variables.putVariable(system.o(strength, "ep"), 1.0f);
        this.variables.putVariable(system.o(strength, "em"), -1.0f);
        return this;
    }

    public LinearRow addTerm(final LinearVariable variable, final int coefficient) {
        this.variables.putVariable(variable, coefficient);
        return this;
    }

    public LinearRow setOppositePair(final LinearVariable first, final LinearVariable second, final float weight) {
        this.variables.putVariable(first, -1.0f);
        this.variables.putVariable(second, weight);
        return this;
    }

    /**
     * Keeps the constant non-negative by moving the sign into the term. Value -5 gives constant 5
     * with coefficient +1, and value 5 gives constant 5 with -1; value 0 takes the second form.
     */
    public LinearRow initSingleVariable(final LinearVariable variable, final int value) {
        if (value < 0) {
            this.constant = value * -1;
            this.variables.putVariable(variable, 1.0f);
        } else {
            this.constant = value;
            this.variables.putVariable(variable, -1.0f);
        }
        return this;
    }

    /**
     * Same sign rule for two variables: constant -3 becomes 3 with first +1 and second -1, while a
     * non-negative constant gives second - first. A constant of 0 is never written, so the row
     * keeps its earlier constant.
     */
    public LinearRow initDifference(final LinearVariable first, final LinearVariable second, int constant) {
        boolean negative = false;
        if (constant != 0) {
            if (constant < 0) {
                constant *= -1;
                negative = true;
            }
            this.constant = constant;
        }
        if (!negative) {
            this.variables.putVariable(first, -1.0f);
            this.variables.putVariable(second, 1.0f);
        } else {
            this.variables.putVariable(first, 1.0f);
            this.variables.putVariable(second, -1.0f);
        }
        return this;
    }

    /**
     * Pattern second + third - first, flipped as a whole for a negative constant, which is stored
     * as its absolute value; a zero constant is not written.
     */
    public LinearRow initSumTriple(final LinearVariable first, final LinearVariable second, final LinearVariable third, int constant) {
        boolean negative = false;
        if (constant != 0) {
            if (constant < 0) {
                constant *= -1;
                negative = true;
            }
            this.constant = constant;
        }
        if (!negative) {
            this.variables.putVariable(first, -1.0f);
            this.variables.putVariable(second, 1.0f);
            this.variables.putVariable(third, 1.0f);
        } else {
            this.variables.putVariable(first, 1.0f);
            this.variables.putVariable(second, -1.0f);
            this.variables.putVariable(third, -1.0f);
        }
        return this;
    }

    /**
     * Pattern second - first - third, flipped for a negative constant. The absolute-value and
     * zero-constant rules match initDifference.
     */
    public LinearRow initDifferenceTriple(final LinearVariable first, final LinearVariable second, final LinearVariable third, int constant) {
        boolean negative = false;
        if (constant != 0) {
            if (constant < 0) {
                constant *= -1;
                negative = true;
            }
            this.constant = constant;
        }
        if (!negative) {
            this.variables.putVariable(first, -1.0f);
            this.variables.putVariable(second, 1.0f);
            this.variables.putVariable(third, -1.0f);
        } else {
            this.variables.putVariable(first, 1.0f);
            this.variables.putVariable(second, -1.0f);
            this.variables.putVariable(third, 1.0f);
        }
        return this;
    }

    /**
     * Relates the midpoints of two pairs: 0.5 times (third + fourth) - 0.5 times (first + second),
     * with constant -offset.
     */
    public LinearRow initCenter(final LinearVariable first, final LinearVariable second, final LinearVariable third, final LinearVariable fourth, final float offset) {
        this.variables.putVariable(third, 0.5f);
        this.variables.putVariable(fourth, 0.5f);
        this.variables.putVariable(first, -0.5f);
        this.variables.putVariable(second, -0.5f);
        this.constant = -offset;
        return this;
    }

    /**
     * Zero and positive constants are left alone. A negative constant is negated, and every term
     * is flipped through invert.
     */
    public void ensurePositiveConstant() {
        if (this.constant < 0.0f) {
            this.constant *= -1.0f;
            this.variables.invert();
        }
    }

    public boolean hasVariable(final LinearVariable variable) {
        return this.variables.containsVariable(variable);
    }

    /**
     * The term store a row works through. Terms are read by index from 0 to getSize() - 1. pivot
     * treats the return of removeVariable as the removed coefficient, and addRowToRow applies the
     * return of addRowScaled to the other row's constant.
     */
    public interface RowVariables {
        float getVariableCoefficient(LinearVariable variable);

        void putVariable(LinearVariable variable, float value);

        float getCoefficient(int index);

        void clear();

        void invert();

        float removeVariable(LinearVariable variable, boolean detach);

        LinearVariable getVariable(int index);

        void addVariableWeighted(LinearVariable variable, float value, boolean detach);

        int getSize();

        boolean containsVariable(LinearVariable variable);

        void scaleAll(float factor);

        float addRowScaled(LinearRow row, boolean detach);
    }
}
