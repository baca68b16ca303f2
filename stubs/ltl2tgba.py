#!/usr/bin/env python3
# Stand-in for the ltl2tgba.py and customltl2tgba.py scripts that wrap the Spot library, which
# can't be had here. It hands the LTL translation to Debian's lbt and prints the automaton in the
# transition-based form that SpotReader parses.
#
# usage: ltl2tgba.py <formula file> <flag> <flag> <flag> <negate>
# The first line of the formula file is read in infix form; with negate 1 its negation is
# translated. The three other flags are accepted and not used.
import re
import subprocess
import sys

# binary operators from the loosest to the tightest, with lbt's symbol for each
BINARY = [{"<->": "e"}, {"->": "i"}, {"|": "|"}, {"&": "&"}, {"U": "U", "R": "V", "V": "V"}]
UNARY = {"!": "!", "X": "X", "F": "F", "G": "G"}


def to_prefix(text, names):
    """Parses the infix formula and returns it in lbt's prefix form, numbering each variable
    name in names in order of first appearance."""
    tokens = re.findall(r"<->|->|[!&|()]|\w+", text)
    pos = [0]

    def peek():
        return tokens[pos[0]] if pos[0] < len(tokens) else None

    def take():
        pos[0] += 1
        return tokens[pos[0] - 1]

    def binary(level):
        if level == len(BINARY):
            return unary()
        left = binary(level + 1)
        if peek() in BINARY[level]:
            symbol = BINARY[level][take()]
            # right associative
            return "%s %s %s" % (symbol, left, binary(level))
        return left

    def unary():
        token = take()
        if token in UNARY:
            return UNARY[token] + " " + unary()
        if token == "(":
            inner = binary(0)
            take()
            return inner
        if token in ("true", "false"):
            return token[0]
        if token not in names:
            names.append(token)
        return "p%d" % names.index(token)

    formula = binary(0)
    if peek() is not None:
        sys.exit("unexpected '%s' in the formula" % peek())
    return formula


def read_lbt(output):
    """Returns the initial state, the acceptance sets and, per state, its transitions as
    (target, list of gate tokens) from lbt's output."""
    tokens = output.split()
    pos = [0]

    def take():
        pos[0] += 1
        return tokens[pos[0] - 1]

    def gate():
        token = take()
        if token in ("&", "|"):
            return [token] + gate() + gate()
        if token == "!":
            return [token] + gate()
        return [token]

    num_states, num_sets = int(take()), int(take())
    sets = [set() for _ in range(num_sets)]
    transitions = {}
    initial = None
    for _ in range(num_states):
        state = int(take())
        if take() == "1":
            initial = state
        while (token := take()) != "-1":
            sets[int(token)].add(state)
        transitions[state] = []
        while (token := take()) != "-1":
            transitions[state].append((int(token), gate()))
    if not sets:
        sets = [set(transitions)]
    return initial, sets, transitions


def main():
    with open(sys.argv[1]) as f:
        formula = f.readline().strip()
    names = []
    prefix = to_prefix(formula, names)
    if sys.argv[5] == "1":
        prefix = "! " + prefix
    lbt = subprocess.run(["lbt"], input=prefix + "\n", capture_output=True, text=True, check=True)
    initial, sets, transitions = read_lbt(lbt.stdout)

    def enter(state, awaited):
        # A state of the result pairs an lbt state with the index of the acceptance set it awaits;
        # it is accepting when entering it completes the round through all sets.
        while awaited < len(sets) and state in sets[awaited]:
            awaited += 1
        if awaited == len(sets):
            return (state, 0, True)
        return (state, awaited, False)

    start = enter(initial, 0)
    order = [start]
    edges = {}
    for key in order:
        state, awaited, _ = key
        edges[key] = []
        for target, gate in transitions[state]:
            succ = enter(target, awaited)
            if succ not in order:
                order.append(succ)
            guard = " ".join(names[int(t[1:])] if re.fullmatch(r"p\d+", t) else t for t in gate)
            edges[key].append((succ, succ[2], guard))

    # Merges the states that have the same transitions: same guard, same acceptance mark and
    # targets in the same group, refining one group until the number of groups stops growing.
    group = {key: 0 for key in order}
    count = 1
    while True:
        ids = {}
        refined = {key: ids.setdefault(frozenset((guard, mark, group[succ]) for succ, mark, guard
                                                 in edges[key]), len(ids)) for key in order}
        if len(ids) == count:
            break
        group, count = refined, len(ids)

    # Numbers the groups breadth first from the initial state's, and joins the transitions of a
    # group that share target and acceptance mark into one guard.
    first = {}
    for key in order:
        first.setdefault(group[key], key)
    number = {group[start]: 0}
    queue = [group[start]]
    lines = []
    for g in queue:
        lines.append("%d %d" % (number[g], 1 if g == group[start] else 0))
        joined = {}
        for succ, mark, guard in edges[first[g]]:
            guards = joined.setdefault((group[succ], mark), [])
            if guard not in guards:
                guards.append(guard)
        for (target, mark), guards in joined.items():
            if target not in number:
                number[target] = len(queue)
                queue.append(target)
            lines.append("%d %s-1 %s%s" % (number[target], "0 " if mark else "", "| " * (len(guards) - 1),
                                           " ".join(guards)))
        lines.append("-1")
    print("%d 1t" % len(queue))
    print("\n".join(lines))


if __name__ == "__main__":
    main()
