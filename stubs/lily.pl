#!/usr/bin/env perl
# Stand-in for Lily's lily.pl, an outside program that can't be had here. It takes the automaton
# of the negated formula from the translator stand-in on PATH (ltl2tgba.py), tells system from
# environment variables by the .outputs line of the partition file, and writes uct.uct beside the
# formula file in the form that LilyReader parses.
#
# usage: lily.pl -ltl <formula file> -syn <partition file> [-v <level>]
use strict;
use warnings;
use File::Basename;

my %args = @ARGV;
my ($ltl, $part) = ($args{'-ltl'}, $args{'-syn'});

my %system;
open(my $partition, '<', $part) or die "cannot read $part\n";
while (<$partition>) {
    my ($kind, @names) = split ' ';
    if (defined $kind && $kind eq '.outputs') {
        $system{$_} = 1 for @names;
    }
}
close($partition);

my @lines = `ltl2tgba.py $ltl 1 1 0 1`;
die "ltl2tgba.py failed\n" if $? != 0 || !@lines;
chomp @lines;
shift @lines;

# Expands a guard in prefix form into its cubes, each a list of name=value literals.
sub cubes {
    my ($tokens) = @_;
    my $token = shift @$tokens;
    return ([]) if $token eq 't';
    return ([shift(@$tokens) . '=0']) if $token eq '!';
    return (cubes($tokens), cubes($tokens)) if $token eq '|';
    if ($token eq '&') {
        my @left = cubes($tokens);
        my @right = cubes($tokens);
        return map { my $cube = $_; map { [@$cube, @$_] } @right } @left;
    }
    return (["$token=1"]);
}

my ($initial, $from, %arcs);
for my $line (@lines) {
    if ($line eq '-1') {
        undef $from;
    } elsif (!defined $from) {
        my $init;
        ($from, $init) = split ' ', $line;
        $initial = $from if $init == 1;
        $arcs{$from} = [];
    } else {
        # "<target> [0] -1 <guard>": a 0 before -1 marks an accepting transition
        my ($numbers, $guard) = split / -1 ?/, $line, 2;
        my ($to, $accepting) = split ' ', $numbers;
        push @{ $arcs{$from} }, [$to, defined $accepting ? 1 : 0, [cubes([split ' ', $guard])]];
    }
}

# Lily's Fair set holds states, so each state of the result pairs a target with the mark of the
# transitions that enter it.
my @states = ("$initial 0");
my %number = ($states[0] => 0);
my @arcLines;
for (my $i = 0; $i < @states; $i++) {
    my ($state) = split ' ', $states[$i];
    my @choices;
    for my $arc (@{ $arcs{$state} }) {
        my ($to, $accepting, $cubes) = @$arc;
        my $target = "$to $accepting";
        if (!exists $number{$target}) {
            $number{$target} = @states;
            push @states, $target;
        }
        for my $cube (@$cubes) {
            my @sys = grep { $system{ (split /=/)[0] } } @$cube;
            my @env = grep { !$system{ (split /=/)[0] } } @$cube;
            push @choices, sprintf('[{%s},{[{%s},n%d]}]', join(',', @sys), join(',', @env), $number{$target});
        }
    }
    push @arcLines, ($i == 0 ? 'init -> ' : '') . "n$i -> {" . join(',', @choices) . "}\n" if @choices;
}

my $uct = dirname($ltl) . '/uct.uct';
open(my $out, '>', $uct) or die "cannot write $uct\n";
print $out "UCT\n";
print $out "n$_:\n" for 0 .. $#states;
print $out "Arcs\n", @arcLines;
print $out "Fair\n{", join(',', map { "n$_" } grep { $states[$_] =~ / 1$/ } 0 .. $#states), "}\n";
close($out);
print "wrote $uct\n";
