/*
 * Reduces filter tokens, fed one at a time to push, into a single Token that carries a
 * CategoryFilter. pushDown sinks each new token below neighbours of equal or lower WEIGHT, so
 * elements 0 to 2 of the underlying Vector end up holding two operands and an operator, which
 * reduceAnd folds into an '=' parameter or an AND filter. An OR or EOF token first reduces the
 * pending ANDs, and reduceOr then drains the whole stack into one OR filter. Parentheses park the
 * current contents in hibernatedStacks and restore them under the reduced subexpression, and a NOT
 * token marks the token after it as negative.
 */
package com.ixretia.reporting.rest.filter;

import com.ixretia.reporting.localization.L10nWar;

import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.persistency.CategoryFilter;

/**
 * A stack for reducing filter expression tokens to a
 * CategoryFilter. Operator precedence is given by the
 * WEIGHT array and applied in <code>push</code>.
 * Note: This class is not thread safe.
 */
public class RestFilterExpressionStack extends Stack {
	
    private static final Log logger = LogFactory.getLog(RestFilterExpressionStack.class);

	/**
	 * Stack is serializable through Vector, so the subclass declares its own version id.
	 */
	private static final long serialVersionUID = 4679797525235479810L;

	/**
	 * Holds Stacks corresponding with parentheses nesting.
	 */
	private Stack hibernatedStacks = new Stack();
	
	/**
	 * Push a data item onto the stack. Perform necessary reduction. 
	 */
	@Override
	public Object push(Object object) {
        // A null argument is ignored and returned unchanged.
        if (object != null) {
            Token t = (Token) object;
            logger.debug("push('" + t.image + "')");
            
            if (t.kind == 8) {
                // '(' - make a space for new subexpression
                
                Stack tmp = new Stack();
                // Moves elements from index 0 upward, so tmp keeps the same bottom-to-top order.
                // The stack is left empty for the subexpression.
                while (!this.empty()) {
                    tmp.push(super.get(0));
                    super.remove(0);
                }
                
                // A '(' token is never stored on the stack itself. Only the parked contents record
                // the nesting.
                hibernatedStacks.push(tmp);
                return t;
            } else if (t.kind == 9) {
                // ')' - unstack subexpression

                while (reduceAnd());
                if (size() > 1) {
                    // Might be (sub)expression like "x or ()"
                    reduceOr();
                }
                
                // After reduction, the subexpression must be exactly one token. For "()" the size
                // is 0, so this throws.
                if (size() != 1) {
                    throw new ReportingException(new L10nWar("RestFilterExpressionStack.stackMustBeOne").arg(size()));
                }
                
                // This is the single reduced result. A token of another kind, such as an '='
                // result or a plain term, keeps its kind.
                t = (Token)pop(); // subexpression value
                if (t.kind == 5 || t.kind == 6) {
                    // keep reduced expression type (AND / OR) and mark as subexpression
                    t.subexpressionType = t.kind;
                    t.kind = 15;
                }
                
                // Restores the outer contents in their original order beneath nothing, because the
                // stack is empty here. The subexpression token then goes through the normal
                // placement below like any operand. A ')' with no earlier '(' makes this pop throw
                // EmptyStackException.
                Stack tmp = (Stack)hibernatedStacks.pop();
                while (!tmp.empty()) {
                    super.push(tmp.get(0));
                    tmp.remove(0);
                }
            }
            
            // A NOT token is stored as is, without pushDown, so that the next token can find it
            // with peek.
            if (t.kind == 7) {
                // NOT
                super.push(t);
                return t;
            }
            
            // The NOT applies only to the token pushed right after it. For "not (a or b)", the NOT
            // is parked with the outer contents and is found again once ')' restores them.
            if (size()>0 && ((Token)peek()).kind == 7) {
                t.negative = true;
                pop(); // consume the NOT token
            }
            
            
            // Operands, '=' and AND are placed by pushDown. OR and EOF take the reducing branch.
            if (t.kind != 6 && t.kind != 0) {
                // Do not put OR or EOF on the top. Reduce the top.
                t = (Token)super.push(t);
                pushDown(t);
                // An AND reduces at once any complete triple left at indices 0 to 2. In "a and b
                // and c", the second AND folds a and b before c arrives.
                if (t.kind == 5) {
                    while (reduceAnd());    // execute AND ops immediately
                }
            } else {
                // reduce the top if possible
                while (reduceAnd());
                // EOF only triggers reduction and is never stored.
                if (t.kind != 0) {
                    t = (Token)super.push(t);
                }
                // reduceOr consumes every remaining element, so after an OR or EOF at most one
                // token is left.
                if (size() > 1) {
                    reduceOr();
                }
            }
            
            logger.debug(toString());
        }
        
		// Returns the caller's token, not the reduced token that may now sit on the stack.
		return object;
	}
	
	/**
	 * Operator precedence "map", indexed by token kind.
	 */
	private static int WEIGHT[] = new int[20];
	
	static {
	    // pushDown lets a token sink past neighbours whose weight is not greater than its own.
	    // Unlisted kinds default to 0.
	    WEIGHT[0]  = 0;
	    WEIGHT[8]  = 1;
	    WEIGHT[6]  = 2;
	    WEIGHT[5]  = 3;
	    WEIGHT[10] = 4;
	    WEIGHT[11] = 5;
	    WEIGHT[12] = 6;
	    WEIGHT[15] = 6;
	    WEIGHT[13] = 7;
	    WEIGHT[7]  = 8;
	    WEIGHT[9]  = 9;
	}
	
	/**
	 * Put the specified value down.
	 * 
	 * @param t the value to push down
	 */
	private void pushDown(Token t) {
        int s = size();
        logger.debug("pushDown(" + t.image + "#" + s + ")");
	    
        // Kind 10 takes the top slot off and reinserts it at index 1, directly above the bottom
        // element. For example, [x] followed by '=' gives [x, =].
        if (t.kind == 10) {
            pop();
            insertElementAt(t, 1);
        } else {
    	    if (s > 1) {
    	        // There have to be at least 2 elements to do pushDown.
                for (int i = s-2 ; i >= 0 ; i--) {
        			Token nextToken = (Token) get(i);
                    
                    logger.debug("  next[" + i + "] " + nextToken.image);
        			// This is where sinking stops. Example: [a, AND] followed by b (weight 6). AND
        			// (3) is not heavier, so they swap to [a, b, AND]. a (6) is not heavier
        			// either, so they swap to [b, a, AND], which is the operand, operand, operator
        			// layout that reduceAnd reads.
        			if (WEIGHT[nextToken.kind] > WEIGHT[t.kind])
        				return;
                    logger.debug("    -> switching");
        			set(i,t);
        			set(i+1,nextToken);
        		}
    	    }
        }
	}
	
	/**
	 * Reduce expression on the top of the stack: either a "x=y"
	 * parameter expression or an AND expression.
	 * 
	 * @return true if a reduction was performed
	 */
	private boolean reduceAnd() {
	    logger.debug("reduce():");
	    logger.debug(this.toString());
	    
		// Reads from the low end of the Vector. get(0) is the right operand, get(1) the left
		// operand, and get(2) the operator.
		if (size() >= 3) {
			Token t3 = (Token)get(2);
			Token t2 = (Token)get(1);
			Token t1 = (Token)get(0);
            
            // For [y, x, =] this stores parameterName "x" and parameterValue "y" on the '=' token
            // and drops both operands.
            if (t3.kind == 10 && "=".equals(t3.image)) {
                String reduced = t2.image + "=" + t1.image;
                // A NOT placed before the parameter name negates the whole '=' result.
                if(t2.negative) {
                    t3.negative = true;                    
                }
                logger.debug("Reducing expression to: " + reduced);
                t3.parameterName = t2.image;
                t3.parameterValue = t1.image;
                remove(0);
                remove(0);
                return true;
            }
            // An AND token that already holds a filter from an earlier reduction gets more entries
            // added to it rather than being replaced.
            if (t3.kind == 5) {
                
                logger.debug("Reducing AND expression");
                if (t3.categoryFilter==null) {
                    t3.categoryFilter = new CategoryFilter(CategoryFilter.MODE_AND);
                }
                reduceAndOperand(t3, t2);
                reduceAndOperand(t3, t1);
                // Both operands are removed from index 0, so the operator drops to index 0 and can
                // serve as an operand in the next reduction.
                remove(0);
                remove(0);
                return true;
            }
		}
		return false;
	}
	
    /**
     * reduce expression on the top of the stack ORs 
     */
    private void reduceOr() {
        logger.debug("=-> reduceOr()");
        // The token at the highest index becomes the OR result. It is usually the OR token just
        // pushed.
        Token top = (Token)this.pop();
        if (top.categoryFilter == null){
            top.categoryFilter = new CategoryFilter(CategoryFilter.MODE_OR);
        }
        // Drains every element, so tokens below any parked parenthesis level all join this one OR
        // filter.
        while (this.size() > 0) {
            Token t = (Token)this.pop();
            switch (t.kind) {
                case 15:

                    // A parenthesized filter is nested, or negated if a NOT preceded it. A
                    // subexpression without a filter is added as a parameter or a category entry.
                    if (t.categoryFilter != null && t.negative) {
                        top.categoryFilter.addNegatedNestedFilter(t.categoryFilter);
                    } else if (t.categoryFilter != null) {
                        top.categoryFilter.addNestedFilter(t.categoryFilter); 
                    } else if (t.subexpressionType == 10) {
                        reduceOrParameter(top, t);
                    } else {
                        reduceAndOperandCategory(top, t);
                    }
                    break;

                case 5:
                    // An AND result is nested as one group, and it must already carry a filter.
                    if (t.categoryFilter != null) {
                        top.categoryFilter.addNestedFilter(t.categoryFilter); 
                    } else {
                        throw new ReportingException(new L10nCommons("FilterExpressionStack.filterNull"));
                    }
                    break;
                // OR results are flattened: their entries are copied into the top filter instead
                // of being nested.
                case 6:
                    if (t.categoryFilter != null) {
                        logger.debug("  Joining OR filters");
                        top.categoryFilter.addEntries(t.categoryFilter.getEntries());
                    }
                    break;
                case 10:
                    reduceOrParameter(top, t);
                    break;
                case 12:
                case 13:
                    reduceAndOperandCategory(top, t);
                    break;
                default:
                    throw new ReportingException(new L10nCommons("FilterExpressionStack.unknownTypeInReduction"));
            }
        }
        // This re-enters the overridden push on an empty stack, so the token simply becomes the
        // only element.
        this.push(top);
        logger.debug("<-= reduceOr: " + top.categoryFilter);
    }

    /**
     * Adds the parameter pair stored by reduceAnd to the OR filter, negated if the token is
     * negative.
     */
    private void reduceOrParameter(Token top, Token t) {
        if (t.negative) {
            top.categoryFilter.addNegatedParameterEntry(t.parameterName, t.parameterValue);
        } else {
            top.categoryFilter.addParameterEntry(t.parameterName, t.parameterValue);
        }
    }
    
    /**
     * Reduced ANDs are flattened into the AND filter. Reduced ORs and parenthesized filters are
     * nested, negated after a NOT, '=' results become parameter entries, and kinds 12 and 13
     * become category entries.
     */
    private void reduceAndOperand(Token andToken, Token t) {
        switch (t.kind) {
            case 15:

                if (t.categoryFilter != null && t.negative) {
                    andToken.categoryFilter.addNegatedNestedFilter(t.categoryFilter);
                } else if (t.categoryFilter != null) {
                    andToken.categoryFilter.addNestedFilter(t.categoryFilter); 
                } else if (t.subexpressionType == 10) {
                    reduceAndOperandParameter(andToken, t);
                } else {
                    reduceAndOperandCategory(andToken, t);
                }
                break;
            case 5:
                // The entries of a reduced AND are merged flat into this AND. A missing filter is
                // skipped silently.
                if (t.categoryFilter != null) {
                    logger.debug("  Joining AND filters");
                    andToken.categoryFilter.addEntries(t.categoryFilter.getEntries());
                }
                break;
            case 6:
                // An OR operand is nested inside the AND as a separate group.
                if (t.categoryFilter != null) {
                    andToken.categoryFilter.addNestedFilter(t.categoryFilter);
                } else {
                    throw new ReportingException(new L10nCommons("FilterExpressionStack.filterNull"));
                }
                break;
            case 10:
                reduceAndOperandParameter(andToken, t);
                break;
            case 12:
            case 13:
                reduceAndOperandCategory(andToken, t);
                break;
            default:
                throw new ReportingException(new L10nCommons("FilterExpressionStack.unknownTypeInReduction"));
        }
    }

    private void reduceAndOperandCategory(Token andToken, Token t) {
        // A null or empty image adds nothing.
        if (t.image == null || t.image.length() <= 0) {
            return;
        }
        // Without a '{' the scheme is null. For example, "foo" adds entry (null, "foo").
        if (t.image.indexOf("{") == -1) {
            if (t.negative) {
                andToken.categoryFilter.addNegatedCategoryEntry(null, t.image);
            } else {
                andToken.categoryFilter.addCategoryEntry(null, t.image);
            }
        } else {
            // May throw RuntimeException for malformed braces such as "{a".
            CategoryParser name = new CategoryParser(t.image);
            logger.debug("  Adding filter: {" + name.getScheme() + "}" + name.getTerm());
            
            if (t.negative) {
                andToken.categoryFilter.addNegatedCategoryEntry(name.getScheme(), name.getTerm());
            } else {
                andToken.categoryFilter.addCategoryEntry(name.getScheme(), name.getTerm());
            }
        }
    }

    /**
     * Same as reduceOrParameter, but it targets the AND filter of andToken.
     */
    private void reduceAndOperandParameter(Token andToken, Token t) {
        if (t.negative) {
            andToken.categoryFilter.addNegatedParameterEntry(t.parameterName, t.parameterValue);
        } else {
            andToken.categoryFilter.addParameterEntry(t.parameterName, t.parameterValue);
        }
    }
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
	    // Lists elements from the highest index down to 0. An empty stack gives an empty string.
	    if (size() > 0) {
	        StringBuffer b = new StringBuffer("\nFilter reduction stack:");
	        for (int i = size()-1; i >= 0; i--) {
	            b.append("\n  ").append(i).append(": '").append(get(i)).append("'");
	        }
	        return b.toString();
	    }
	    return "";
	}
    
	
}
