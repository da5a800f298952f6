package com.ixretia.reporting.rest.filter;

import com.ixretia.reporting.localization.L10nWar;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.persistency.CategoryFilter;

/**
 * Parses the <code>query</code> parameter of a collection request, e.g.
 * <code>{scheme}term and not (a or name=value)</code>, into a CategoryFilter. The words and, or and
 * not (in any case), parentheses, '=', double-quoted strings and terms (<code>term</code> or
 * <code>{scheme}term</code>) become tokens, which RestFilterExpressionStack reduces.
 */
public class CategoryAndParameterFilterParser {

    private final String query;

    private CategoryFilter categoryFilter;

    private RestFilterExpressionStack stack;

    /**
     * Whether the next token has to be a term, '(' or not.
     */
    private boolean expectOperand;

    private int depth;

    public CategoryAndParameterFilterParser(String query) {
        this.query = query;
    }

    /**
     * A blank query gives no filter.
     */
    public void parse() {
        if (query.trim().length() == 0) {
            return;
        }
        stack = new RestFilterExpressionStack();
        expectOperand = true;
        depth = 0;
        int pos = 0;
        while (pos < query.length()) {
            char c = query.charAt(pos);
            int start = pos;
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (c == '(' || c == ')' || c == '=') {
                pos++;
                push(c == '(' ? 8 : c == ')' ? 9 : 10, String.valueOf(c), start);
            } else if (c == '"') {
                pos = query.indexOf('"', start + 1);
                if (pos == -1) {
                    throw syntaxError(start);
                }
                push(13, query.substring(start + 1, pos), start);
                pos++;
            } else {
                // A term ends at a blank, a parenthesis, '=' or a quote; its {scheme} may hold
                // any of them.
                while (pos < query.length()) {
                    c = query.charAt(pos);
                    if (c == '{') {
                        int close = query.indexOf('}', pos);
                        pos = close != -1 ? close + 1 : query.length();
                    } else if (Character.isWhitespace(c) || "()=\"".indexOf(c) != -1) {
                        break;
                    } else {
                        pos++;
                    }
                }
                String image = query.substring(start, pos);
                int kind = "and".equalsIgnoreCase(image) ? 5 : "or".equalsIgnoreCase(image) ? 6
                        : "not".equalsIgnoreCase(image) ? 7 : 12;
                push(kind, image, start);
            }
        }
        push(0, "", query.length());
        Token result = (Token) stack.peek();
        if (result.categoryFilter == null || result.negative) {
            // A lone term, name=value or negated group is not reduced to a filter; an OR joining it
            // alone is.
            stack.push(newToken(6, "or", query.length()));
            result = (Token) stack.peek();
        }
        categoryFilter = result.categoryFilter;
    }

    /**
     * Checks that the token may follow the previous one and pushes it onto the stack.
     */
    private void push(int kind, String image, int position) {
        boolean operand = kind == 12 || kind == 13 || kind == 7 || kind == 8;
        if (operand != expectOperand || (kind == 9 && --depth < 0)) {
            throw syntaxError(position);
        }
        if (kind == 8) {
            depth++;
        } else if (kind == 0 && depth != 0) {
            throw syntaxError(position);
        }
        // After a term or ')' an operator follows; after anything else an operand.
        expectOperand = !(kind == 12 || kind == 13 || kind == 9);
        stack.push(newToken(kind, image, position));
    }

    private static Token newToken(int kind, String image, int position) {
        Token token = Token.newToken(kind);
        token.kind = kind;
        token.image = image;
        token.beginColumn = position + 1;
        return token;
    }

    private ReportingException syntaxError(int position) {
        return new ReportingException(new L10nWar("CategoryAndParameterFilterParser.syntaxError")
                .arg(query).arg(position + 1));
    }

    public CategoryFilter getCategoryFilter() {
        return categoryFilter;
    }
}
