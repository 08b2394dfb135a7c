/*
 * Turns an expression string into a tree of DipNode objects by recursive descent over symbols from
 * a Stream, undoing one-symbol lookahead with pushbSym. parseExpr drives the path
 * parse/parseTerm/parseBinaryOperator, where getOpClass decides precedence and '?' opens a
 * conditional. Function arguments go through a second path,
 * parseSwitch/parseSwitchOperand/parseTighterOperand/parseOperand/parseOperator, which also
 * handles indexes and parentheses nested inside them and reads '?' only after a whole operand
 * chain. Function names resolve against the built-in map first, then DipParams. Errors built
 * through createErr quote the input read up to the failing symbol.
 */
package xcnf.core.dip;

import static java.util.Map.entry;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xcnf.core.dip.func.Decode;
import xcnf.core.dip.func.EndsWith;
import xcnf.core.dip.func.IndexOf;
import xcnf.core.dip.func.LastIndexOf;
import xcnf.core.dip.func.Matches;
import xcnf.core.dip.func.Nvl;
import xcnf.core.dip.func.ReplaceAll;
import xcnf.core.dip.func.ReplaceFirst;
import xcnf.core.dip.func.StartsWith;
import xcnf.core.dip.func.Strlen;
import xcnf.core.dip.func.Substr;
import xcnf.core.dip.func.ToBoolean;
import xcnf.core.dip.func.ToDate;
import xcnf.core.dip.func.ToDouble;
import xcnf.core.dip.func.ToInteger;
import xcnf.core.dip.func.ToLong;
import xcnf.core.dip.func.ToLower;
import xcnf.core.dip.func.ToString;
import xcnf.core.dip.func.ToUpper;
import xcnf.core.dip.func.Trim;
import xcnf.core.parser.Stream;
import xcnf.core.parser.Symbol;

@Deprecated(forRemoval = false)
public final class DipParser {
    
    /**
     * Built-in functions keyed by exact, case-sensitive name. getFunction consults this map before
     * DipParams, so a params-supplied function with one of these names is never reached.
     */
    private static final Map<String, Class<? extends FunctionNode>> 
            BUILD_IN_FUNCTION_NAME_TO_CLASS = Map.ofEntries(
                    entry("decode", Decode.class), 
                    entry("endsWith", EndsWith.class), 
                    entry("indexOf", IndexOf.class),
                    entry("lastIndexOf", LastIndexOf.class),
                    entry("matches", Matches.class),
                    entry("nvl", Nvl.class),
                    entry("replaceAll", ReplaceAll.class),
                    entry("replaceFirst", ReplaceFirst.class),
                    entry("startsWith", StartsWith.class),
                    entry("strlen", Strlen.class),
                    entry("substr", Substr.class),
                    entry("toBoolean", ToBoolean.class),
                    entry("toDate", ToDate.class),
                    entry("toDouble", ToDouble.class),
                    entry("toInteger", ToInteger.class),
                    entry("toLong", ToLong.class),
                    entry("toLower", ToLower.class),
                    entry("toString", ToString.class),
                    entry("toUpper", ToUpper.class),
                    entry("trim", Trim.class));
    
    /**
     * Shared message for a type-26 or type-42 symbol that is not followed by a second type-42
     * symbol, raised by both operator readers.
     */
    private static final String UNKOWN_OPERATOR = "unknwon operator";
    
    private DipParser() {}
    
    /**
     * Parse an expression string and create a node tree for later evaluation.
     *
     * @param expr
     * the expression string
     * @param params
     * the parameters
     * @return the node tree
     * @throws DipException
     * if the expression contains errors
     */
    public static DipNode parseExpr(final String expr, final DipParams params) throws DipException {
        final Stream stream = new Stream("dip");
        stream.parse(expr);
        final DipNode result = parse(stream, params);
        // The next symbol must be the end marker. For input "a b", parse returns after a because b
        // is no operator and is pushed back, so b is read here and reported as an unparsed
        // remainder.
        final Symbol sym = stream.nextSymbol();
        // 38: end of input
        if (sym.getType() != 38) {
            throw createErr("unparsed remainder", stream, sym);
        }
        return result;
    }
    
    private static DipNode parse(final Stream stream, final DipParams params) throws DipException {
        // Operator -1 has class -1, below every real operator, so this call accepts any operator,
        // including the conditional.
        return parse(stream, params, -1);
    }
    
    /**
     * Precedence climbing: gathers operators whose class exceeds that of the operator bound to the
     * caller. For example, a - b - c with code 11 (class 8) gives (a - b) - c, because the inner
     * call for b meets another class-8 operator, pushes it back and returns b.
     */
    private static DipNode parse(final Stream stream, final DipParams params, final int operator)
            throws DipException {
        DipNode left = parseTerm(stream, params);
        for (int op = parseBinaryOperator(stream); op != -1; op = parseBinaryOperator(stream)) {
            // An equal or lower class belongs to an enclosing call, so the operator's one or two
            // symbols go back to the stream for that call to read again.
            if (getOpClass(op) <= getOpClass(operator)) {
                pushbBinaryOperator(stream, op);
                break;
            }
            // 0: conditional operator '?'
            if (op == 0) {
                // Code 0 has class 0, so only a call bound by -1 gets here: the outermost one, or
                // one opened by parentheses or an index. The whole left side gathered so far
                // becomes the condition.
                return parseThenElse(left, stream, params, -1);
            }
            // A higher class binds tighter, so the right operand is parsed with op as its bound.
            // For example, code 11 (class 8) followed by code 12 (class 9) makes the right side
            // itself an operation.
            final DipNode right = parse(stream, params, op);
            // getNode with params replaces the raw OperationNode, and the result becomes the left
            // operand for the next operator.
            left = new OperationNode(left, op, right).getNode(params, null);
        }
        return left;
    }
    
    /**
     * Reads one term: a name (constant, function or variable) with at most one index or attribute
     * suffix, a number or string literal, a parenthesised expression, an escaped variable, or a
     * unary prefix applied to the term that follows.
     */
    private static DipNode parseTerm(final Stream stream, final DipParams params) throws DipException {
        DipNode result;
        Symbol sym = stream.nextSymbol();
        if (Symbol.isNameOrKeyw(sym.getType())) {
            result = parseNameTerm(stream, sym, params);
            sym = stream.nextSymbol();
            // Only one suffix is taken. After a variable the type-19 branch cannot match, because
            // parseVariable has already absorbed every type-19 segment into the name; it applies
            // after functions and keyword constants.
            switch (sym.getType()) {
                case 14:
                    final DipNode index = parse(stream, params);
                    result = new ElementNode(result, index);
                    sym = stream.nextSymbol();
                    if (sym.getType() != 15) {
                        throw createErrMissing(stream, sym, ']');
                    }
                    break;
                case 19:
                    sym = stream.nextSymbol();
                    if (!Symbol.isNameOrKeyw(sym.getType())) {
                        throw createErrMissingAttributeName(stream, sym);
                    }
                    result = new AttributeNode(result, sym.getValue());
                    break;
                default:
                    // No suffix follows, so the lookahead goes back to the caller.
                    stream.pushbSym();
            }
        } else {
            switch (sym.getType()) {
                case 4:
                    result = parseNumberTerm(stream, sym);
                    break;
                case 5:
                    result = parseStringTerm(sym);
                    break;
                case 12:
                    result = parse(stream, params);
                    sym = stream.nextSymbol();
                    if (sym.getType() != 13) {
                        throw createErrMissing(stream, sym, ')');
                    }
                    break;
                case 22:
                case 36:
                    // The first character of the escape symbol becomes the variable's escape;
                    // plain names get a blank instead.
                    result = parseVariable(stream, null, sym.getValue().charAt(0), params);
                    break;
                case 25:
                    // A second type-25 symbol directly after the first is rejected. Otherwise the
                    // peeked symbol goes back and the minus takes a single term, so it binds
                    // tighter than any binary operator.
                    sym = stream.nextSymbol();
                    if (sym.getType() == 25) {
                        throw createErr("invalid token '-'", stream, sym);
                    }
                    stream.pushbSym();
                    result = new MinusNode(parseTerm(stream, params), 11);
                    break;
                case 26:
                    result = new NegNode(2, parseTerm(stream, params));
                    break;
                case 108:
                    // Type 108 yields a constant of DIP type 0, the code getDipType gives for
                    // null.
                    result = new ConstantNode(0, null);
                    break;
                default:
                    throw createErrInvalidExpression(stream, sym);
            }
        }
        // Every term passes through getNode with params before it joins an operation.
        return result.getNode(params, null);
    }
    
    /**
     * Runs after '?' has been read. The true branch ends at the first symbol that is no operator,
     * which must be type 20, the ':' that parseSwitch also demands. The false branch, also bound
     * by -1, takes the rest, so a ? b : c ? d : e groups as a ? b : (c ? d : e).
     */
    private static DipNode parseThenElse(final DipNode ifTerm, final Stream stream,
            final DipParams params, final int operator) throws DipException {
        final DipNode trueTerm = parse(stream, params, operator);
        final Symbol sym = stream.nextSymbol();
        if (sym.getType() != 20) {
            throw createErrInvalidExpression(stream, sym);
        }
        final DipNode falseTerm = parse(stream, params, operator);
        return new SwitchNode(ifTerm, trueTerm, falseTerm).getNode(params, null);
    }
    
    /**
     * Reads a binary operator and returns its code, or -1 with the symbol pushed back. Some codes
     * depend on a second symbol: type 17 alone gives 6 but gives 7 when followed by type 42, and a
     * non-matching second symbol is pushed back. Types 26 and 42 need a following type 42 or raise
     * an error.
     */
    private static int parseBinaryOperator(final Stream stream) throws DipException {
        Symbol sym = stream.nextSymbol();
        switch (sym.getType()) {
            case 17:
                sym = stream.nextSymbol();
                if (sym.getType() == 42) {
                    return 7;
                }
                stream.pushbSym();
                return 6;
            case 18:
                sym = stream.nextSymbol();
                if (sym.getType() == 42) {
                    return 9;
                }
                stream.pushbSym();
                return 8;
            case 25:
                return 11;
            case 26:
                sym = stream.nextSymbol();
                if (sym.getType() != 42) {
                    // step back to the operator so the error points at it
                    stream.pushbSym();
                    stream.pushbSym();
                    sym = stream.nextSymbol();
                    throw createErr(UNKOWN_OPERATOR, stream, sym);
                }
                return 5;
            case 33:
                return 13;
            case 41:
                // Type-41 symbols are classified by their first character; this variant also maps
                // '?' to the conditional code 0.
                return parseUnkownSymNew(stream, sym);
            case 42:
                sym = stream.nextSymbol();
                if (sym.getType() != 42) {
                    // step back to the operator so the error points at it
                    stream.pushbSym();
                    stream.pushbSym();
                    sym = stream.nextSymbol();
                    throw createErr(UNKOWN_OPERATOR, stream, sym);
                }
                return 4;
            case 43:
                return 12;
            case 46:
                return 10;
            default:
                stream.pushbSym();
                return -1;
        }
    }
    
    /**
     * Undoes an operator read. Codes 2, 3, 4, 5, 7 and 9 were built from two symbols and need two
     * pushbacks; the rest came from one symbol.
     */
    private static void pushbBinaryOperator(final Stream stream, final int operator) {
        switch (operator) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 9:
                // two symbols
                stream.pushbSym();
                stream.pushbSym();
                break;
            default:
                // one symbol
                stream.pushbSym();
        }
    }
    
    /**
     * Same mapping as parseBinaryOperator for the parseSwitch path, but without '?'. It starts
     * from sym when one is given, and on -1 it leaves pushing back that symbol to the caller, so
     * type 13 and unknown symbols both just return -1.
     */
    private static int parseOperator(final Stream stream, final Symbol sym) throws DipException {
        Symbol currentSymbol = sym == null ? stream.nextSymbol() : sym;
        switch (currentSymbol.getType()) {
            case 13:
                return -1;
            case 17:
                currentSymbol = stream.nextSymbol();
                if (currentSymbol.getType() == 42) {
                    return 7;
                }
                stream.pushbSym();
                return 6;
            case 18:
                currentSymbol = stream.nextSymbol();
                if (currentSymbol.getType() == 42) {
                    return 9;
                }
                stream.pushbSym();
                return 8;
            case 25:
                return 11;
            case 26:
                currentSymbol = stream.nextSymbol();
                if (currentSymbol.getType() != 42) {
                    stream.pushbSym();
                    stream.pushbSym();
                    currentSymbol = stream.nextSymbol();
                    throw createErr(UNKOWN_OPERATOR, stream, currentSymbol);
                }
                return 5;
            case 33:
                return 13;
            case 41:
                // parseUnkownSym has no '?' case, so '?' ends an operand chain here and is left
                // for parseSwitch to read.
                return parseUnkownSym(stream, currentSymbol);
            case 42:
                currentSymbol = stream.nextSymbol();
                if (currentSymbol.getType() != 42) {
                    stream.pushbSym();
                    stream.pushbSym();
                    currentSymbol = stream.nextSymbol();
                    throw createErr(UNKOWN_OPERATOR, stream, currentSymbol);
                }
                return 4;
            case 43:
                return 12;
            case 46:
                return 10;
            default:
                return -1;
        }
    }
    
    /**
     * Parses an operand chain, optionally followed by '? x : y'. Each branch is a single chain,
     * not a conditional, so an unbracketed '?' inside a branch makes the type-20 check fail with
     * ': expected'. The SwitchNode and OperationNode built on this path are not passed through
     * getNode.
     */
    private static DipNode parseSwitch(final Stream stream, final DipParams params) throws DipException {
        final DipNode eval = parseSwitchOperand(stream, params);
        final Symbol sym = stream.nextSymbol();
        // An end marker right after the chain ends it; any symbol other than a type-41 '?' goes
        // back to the stream for the caller.
        if (sym.getType() == 38) {
            return eval;
        } else if ((sym.getType() != 41) || !"?".equals(sym.getValue())) {
            stream.pushbSym();
            return eval;
        }
        final DipNode leftHandNode = parseSwitchOperand(stream, params);
        if (stream.nextSymbol().getType() != 20) {
            // This error carries no input position, unlike those built with createErr.
            throw new DipException(": expected");
        }
        final DipNode rightHandNode = parseSwitchOperand(stream, params);
        return new SwitchNode(eval, leftHandNode, rightHandNode);
    }
    
    /**
     * Builds a chain of binary operations from operands; an operator of higher class extends the
     * right side, an equal or lower one closes the current operation, so equal classes group left.
     */
    private static DipNode parseSwitchOperand(final Stream stream, final DipParams params) throws DipException {
        DipNode leftHandNode = parseOperand(stream, params);
        Symbol sym = stream.nextSymbol();
        if (sym.getType() == 38) {
            return leftHandNode;
        }
        int operator = parseOperator(stream, sym);
        // no operator: single used operand with one symbol lookahead
        if (operator == -1) {
            stream.pushbSym();
            return leftHandNode;
        }
        // Each pass takes the right operand with every tighter operator already folded in, then
        // reads the next operator. For example, codes 11, 12, 11 over a, b, c, d give (a op11 (b
        // op12 c)) op11 d.
        while (operator != -1) {
            final DipNode rightHandNode = parseTighterOperand(stream, params, operator);
            leftHandNode = new OperationNode(leftHandNode, operator, rightHandNode);
            sym = stream.nextSymbol();
            operator = parseOperator(stream, sym);
        }
        // The symbol that ended the chain goes back for the caller.
        stream.pushbSym();
        return leftHandNode;
    }
    
    /**
     * Parses the right operand of operator. Each following operator of strictly higher class is
     * folded in by recursion; on an equal or lower class its symbols are pushed back and the node
     * returned, leaving that operator to the outer loop.
     */
    private static DipNode parseTighterOperand(final Stream stream, final DipParams params, final int operator)
            throws DipException {
        DipNode node = parseOperand(stream, params);
        for (int nextOp = parseOperator(stream, null); nextOp != -1; nextOp = parseOperator(stream, null)) {
            if (getOpClass(nextOp) <= getOpClass(operator)) {
                pushbBinaryOperator(stream, nextOp);
                return node;
            }
            node = new OperationNode(node, nextOp, parseTighterOperand(stream, params, nextOp));
        }
        // parseOperator found no operator and left the symbol it read, so the symbol is pushed
        // back here.
        stream.pushbSym();
        return node;
    }
    
    /**
     * Like parseTerm, but without unary prefixes, with index and parentheses parsed by
     * parseSwitch, and without the final getNode call.
     */
    private static DipNode parseOperand(final Stream stream, final DipParams params) throws DipException {
        DipNode result;
        Symbol sym = stream.nextSymbol();
        if (Symbol.isNameOrKeyw(sym.getType())) {
            result = parseNameTerm(stream, sym, params);
            sym = stream.nextSymbol();
            switch (sym.getType()) {
                case 14:
                    // index followed by ]
                    final DipNode index = parseSwitch(stream, params);
                    sym = stream.nextSymbol();
                    if (sym.getType() != 15) {
                        throw createErrMissing(stream, sym, ']');
                    }
                    result = new ElementNode(result, index);
                    break;
                case 19:
                    sym = stream.nextSymbol();
                    if (!Symbol.isNameOrKeyw(sym.getType())) {
                        throw createErrMissingAttributeName(stream, sym);
                    }
                    result = new AttributeNode(result, sym.getValue());
                    break;
                default:
                    stream.pushbSym();
            }
        } else {
            switch (sym.getType()) {
                case 4:
                    result = parseNumberTerm(stream, sym);
                    break;
                case 5:
                    result = parseStringTerm(sym);
                    break;
                case 12:
                    result = parseSwitch(stream, params);
                    sym = stream.nextSymbol();
                    if (sym.getType() != 13) {
                        throw createErrMissing(stream, sym, ')');
                    }
                    break;
                case 22:
                case 36:
                    result = parseVariable(stream, null, sym.getValue().charAt(0), params);
                    break;
                case 108:
                    result = new ConstantNode(0, null);
                    break;
                default:
                    throw createErrInvalidExpression(stream, sym);
            }
        }
        return result;
    }
    
    /**
     * Maps operator codes to precedence classes, a higher class binding tighter: 0 to 0, 2 to 2, 3
     * to 3, 14 to 4, 15 to 5, 4 and 5 to 6, 6 through 9 to 7, 10 and 11 to 8, 12 and 13 to 9. -1
     * and unknown codes give -1, which every real operator exceeds.
     */
    private static int getOpClass(final int operand) {
        switch (operand) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
            case 5:
                return 6;
            case 6:
            case 7:
            case 8:
            case 9:
                return 7;
            case 10:
            case 11:
                return 8;
            case 12:
            case 13:
                return 9;
            case 14:
                return 4;
            case 15:
                return 5;
            default:
                return -1;
        }
    }
    
    /**
     * 'true', 'false' and 'none' are fixed constants. Any other name is a function if the next
     * symbol is type 12, which parseFunction then reads again, and otherwise a variable. A null
     * value reaches that branch through nullToEmpty.
     */
    private static DipNode parseNameTerm(final Stream stream, final Symbol sym, final DipParams params)
            throws DipException {
        final DipNode node;
        switch (Strings.nullToEmpty(sym.getValue())) {
            case "true":
                node = new ConstantNode(2, Boolean.TRUE);
                break;
            case "false":
                node = new ConstantNode(2, Boolean.FALSE);
                break;
            case "none":
                // interprets 'none' as pseudo constant, not as a variable
                node = new ConstantNode(100, null);
                break;
            default:
                final Symbol nextSym = stream.nextSymbol();
                stream.pushbSym();
                if (nextSym.getType() == 12) {
                    node = parseFunction(stream, sym, params);
                } else {
                    node = parseVariable(stream, sym, ' ', params);
                }
                break;
        }
        return node;
    }
    
    /**
     * A type-4 literal becomes an int constant (DIP type 3) unless the next symbol's value is "L".
     * That symbol is then consumed and makes a long (DIP type 4): the symbols 7 and L give Long 7,
     * while 7 alone gives Integer 7. Without the suffix, a value outside int range makes
     * Integer.valueOf throw NumberFormatException.
     */
    private static DipNode parseNumberTerm(final Stream stream, final Symbol sym) {
        final Symbol nextSym = stream.getResetSym();
        final Object value;
        final int type;
        if ("L".equals(nextSym.getValue())) {
            stream.nextSymbol();
            value = Long.valueOf(sym.getValue());
            type = 4;
        } else {
            value = Integer.valueOf(sym.getValue());
            type = 3;
        }
        return new ConstantNode(type, value);
    }
    
    /**
     * Drops the first and last character of the token, its delimiters, and stores the inner text
     * as DIP type 6, the string code of getDipType.
     */
    private static DipNode parseStringTerm(final Symbol sym) {
        final int valueLength = sym.getValue().length();
        final String value = sym.getValue().substring(1, valueLength - 1);
        return new ConstantNode(6, value);
    }
    
    /**
     * Builds a variable reference. An optional leading type-4 number becomes src (0 if absent),
     * then comes a name whose type-19 segments are concatenated with their separator symbols into
     * one string. The first symbol is sym, or the next one from the stream when sym is null; the
     * symbol after the name is pushed back.
     */
    private static DipNode parseVariable(final Stream stream, final Symbol sym,
            final char escape, final DipParams params) throws DipException {
        int src = 0;
        Symbol symbol = sym == null ? stream.nextSymbol() : sym;
        if (symbol.getType() == 4) {
            src = Integer.parseInt(symbol.getValue());
            symbol = stream.nextSymbol();
        }
        if (!Symbol.isNameOrKeyw(symbol.getType())) {
            throw new DipException("name expected");
        }
        final StringBuilder name = new StringBuilder(symbol.getValue());
        symbol = stream.nextSymbol();
        while (symbol.getType() == 19) {
            name.append(symbol.getValue());
            symbol = stream.nextSymbol();
            if (!Symbol.isNameOrKeyw(symbol.getType())) {
                throw new DipException("name expected");
            }
            name.append(symbol.getValue());
            symbol = stream.nextSymbol();
        }
        stream.pushbSym();
        return new VariableNode(escape, src, name.toString()).getNode(params, null);
    }
    
    private static DipNode parseFunction(final Stream stream, final Symbol sym,
            final DipParams params) throws DipException {
        // A built-in function yields a new instance for each call site, so setArguments below
        // touches only this call.
        final FunctionNode functionNode = getFunction(sym.getValue(), params);
        if (functionNode == null) {
            throw createErr("unknown function", stream, sym);
        }
        // parseNameTerm only peeked at this symbol and pushed it back, so it is read again here.
        final Symbol nextSymbol = stream.nextSymbol();
        if (nextSymbol.getType() != 12) {
            throw createErrMissing(stream, nextSymbol, '(');
        }
        final int argCount = functionNode.getArgCount(); // get argument count
        // An argument count of -1 means any number of arguments.
        final DipNode[] arg = argCount != -1 ? parseArgs(stream, null, argCount, params) : parseVariableArgs(stream, null, params);
        functionNode.setArguments(arg);
        return functionNode.getNode(params, null);
    }
    
    /**
     * Reflection failures while instantiating a built-in are wrapped in DipException. Names
     * missing from the map fall to params.getFunction, and parseFunction reports a null result as
     * unknown function.
     */
    private static FunctionNode getFunction(final String type, final DipParams params)
            throws DipException {
        final Class<? extends FunctionNode> buildInFunctionClass = BUILD_IN_FUNCTION_NAME_TO_CLASS.get(type);
        if (buildInFunctionClass != null) {
            try {
                return buildInFunctionClass.newInstance();
            } catch (final IllegalAccessException | InstantiationException failure) {
                throw new DipException(failure);
            }
        }
        return params.getFunction(type);
    }
    
    /**
     * Reads up to argCount comma-separated arguments. Fewer shorten the array: argCount 3 with (a,
     * b) gives a two-element array, while (a, b, c, d) fails with missing ')' after the third
     * argument.
     */
    private static DipNode[] parseArgs(final Stream stream, final Symbol sym, final int argCount, final DipParams params)
            throws DipException {
        DipNode[] arg = new DipNode[argCount];
        Symbol currentSymbol = sym == null ? stream.nextSymbol() : sym;
        int count = 0;
        while (currentSymbol.getType() != 13) {
            // The lookahead is the first symbol of the argument, so it goes back before
            // parseSwitch reads it.
            stream.pushbSym();
            arg[count] = parseSwitch(stream, params);
            currentSymbol = stream.nextSymbol();
            if (++count >= argCount) {
                if (currentSymbol.getType() == 13) {
                    return arg;
                }
                throw createErrMissing(stream, currentSymbol, ')');
            }
            if (currentSymbol.getType() == 13) {
                arg = Arrays.copyOf(arg, count);
                break;
            } else if (currentSymbol.getType() == 16) {
                currentSymbol = stream.nextSymbol();
            } else {
                throw createErrMissing(stream, currentSymbol, ',');
            }
        }
        return arg;
    }
    
    /**
     * Collects any number of arguments until ')'. Reaching the end marker first, for example after
     * a trailing comma in "(a,", leaves the loop and reports missing ')'.
     */
    private static DipNode[] parseVariableArgs(final Stream stream, final Symbol sym, final DipParams params)
            throws DipException {
        Symbol currentSymbol = sym == null ? stream.nextSymbol() : sym;
        // no argument
        if (currentSymbol.getType() == 13) {
            return new DipNode[] { };
        }
        final List<DipNode> argList = new ArrayList<>();
        DipNode[] arg = null;
        int count = 0;
        while (currentSymbol.getType() != 38) {
            stream.pushbSym();
            argList.add(parseSwitch(stream, params));
            currentSymbol = stream.nextSymbol();
            ++count;
            if (currentSymbol.getType() != 13) {
                if (currentSymbol.getType() == 16) {
                    currentSymbol = stream.nextSymbol();
                } else {
                    throw createErrMissing(stream, currentSymbol, ',');
                }
            } else {
                // Copies the list into an array sized by the number of arguments read.
                arg = new DipNode[count];
                for (int i = 0; i < count; ++i) {
                    arg[i] = argList.get(i);
                }
                break;
            }
        }
        if (currentSymbol.getType() != 13) {
            throw createErrMissing(stream, currentSymbol, ')');
        }
        return arg;
    }
    
    /**
     * Classifies a type-41 symbol by its first character. A doubled '|' or '&' gives 2 or 3 and
     * consumes the second symbol; a single one gives 14 or 15 and pushes the peeked symbol back.
     */
    private static int parseUnkownSymNew(final Stream stream, final Symbol sym) {
        switch (sym.getValue().charAt(0)) {
            case '|':
                final Symbol secondSymbol = stream.nextSymbol();
                if ((secondSymbol.getType() == 41) && "|".equals(secondSymbol.getValue())) {
                    return 2;
                }
                stream.pushbSym();
                return 14;
            case '&':
                final Symbol followingSymbol = stream.nextSymbol();
                if ((followingSymbol.getType() == 41) && "&".equals(followingSymbol.getValue())) {
                    return 3;
                }
                stream.pushbSym();
                return 15;
            case '?':
                return 0;
            default:
                return -1;
        }
    }
    
    /**
     * Same as parseUnkownSymNew except that '?' yields -1; used by the parseSwitch path.
     */
    private static int parseUnkownSym(final Stream stream, final Symbol sym) {
        switch (sym.getValue().charAt(0)) {
            case '|':
                final Symbol secondSymbol = stream.nextSymbol();
                if ((secondSymbol.getType() == 41) && "|".equals(secondSymbol.getValue())) {
                    return 2;
                }
                stream.pushbSym();
                return 14;
            case '&':
                final Symbol followingSymbol = stream.nextSymbol();
                if ((followingSymbol.getType() == 41) && "&".equals(followingSymbol.getValue())) {
                    return 3;
                }
                stream.pushbSym();
                return 15;
            default:
                return -1;    
        }
    }
    
    /**
     * Copy a DIP value.
     *
     * @param src
     * the source value
     * @param dst
     * the destination variable or null
     * @param param
     * the parameters
     * @return the destination variable, or a new constant node if dst is null
     * @throws DipException
     * if the source value is corrupted or some other error occurred
     */
    static DipNode copyValue(final DipNode src, final DipNode dst, final DipParams param)
            throws DipException {
        // dst receives the copy by having the type and value of the DipValue returned by its
        // evaluate overwritten. With dst null, the source is captured in a new constant of the
        // same type.
        final DipValue srcValue = src.evaluate(param);
        if (dst == null) {
            return new ConstantNode(srcValue.getType(), srcValue.getValue());
        }
        final DipValue dstValue = dst.evaluate(param);
        dstValue.setType(srcValue.getType());
        dstValue.setValue(srcValue.getValue());
        return dst;
    }
    
    /**
     * Returns the DIP type value for an object.
     *
     * @param value
     * the object whose DIP type should be computed
     * @return the DIP type value
     */
    public static int getDipType(final Object value) {
        // These codes match the ConstantNode types the parser creates: 0 null, 2 Boolean, 3
        // Integer, 4 Long, 6 String. Beyond those, 5 is Double, 1 is Date and its subclasses, 11
        // is any array such as an int[], and 10 is every other object, for example a List.
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 2;
        } else if (value instanceof Integer) {
            return 3;
        } else if (value instanceof Long) {
            return 4;
        } else if (value instanceof Double) {
            return 5;
        } else if (value instanceof String) {
            return 6;
        } else if (value instanceof Date) {
            return 1;
        } else if (value.getClass().isArray()) {
            return 11;
        } else {
            return 10;
        }
    }
    
    private static DipException createErrMissing(final Stream stream, final Symbol sym, final char missing) {
        return createErrMissing(stream, sym, String.valueOf(missing));
    }
    
    private static DipException createErrMissingAttributeName(final Stream stream, final Symbol sym) {
        return createErrMissing(stream, sym, "attribute name");
    }
    
    private static DipException createErrMissing(final Stream stream, final Symbol sym, final String missing) {
        return createErr("missing %s".formatted(missing), stream, sym);
    }
    
    private static DipException createErrInvalidExpression(final Stream stream, final Symbol sym) {
        return createErr("invalid expression", stream, sym);
    }
    
    private static DipException createErr(final String msg, final Stream stream, final Symbol sym) {
        return new DipException(makeErrMsg(msg, stream, sym));
    }
    
    private static String makeErrMsg(final String msg, final Stream stream, final Symbol sym) {
        // Quotes the input from position 0 up to the failing symbol's position, so the shown text
        // ends just before that symbol and is followed by the reason.
        return "*** ung\u00fcltiger DIP-Ausdruck: \"" + stream.getString(0, sym.getPos()) + "...\"  ***  " + msg
                + " ***";
    }
    
}
