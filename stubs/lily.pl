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
my ($numOfStates) = split ' ', shift @lines;

my ($initial, $from, %arcs, %fair);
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
        $fair{"n$to"} = 1 if defined $accepting;
        my (@sys, @env);
        my $value = 1;
        for my $token (split ' ', $guard) {
            next if $token eq '&' || $token eq 't';
            if ($token eq '!') {
                $value = 0;
                next;
            }
            push @{ $system{$token} ? \@sys : \@env }, "$token=$value";
            $value = 1;
        }
        push @{ $arcs{$from} }, sprintf('[{%s},{[{%s},n%d]}]', join(',', @sys), join(',', @env), $to);
    }
}

my $uct = dirname($ltl) . '/uct.uct';
open(my $out, '>', $uct) or die "cannot write $uct\n";
print $out "UCT\n";
print $out "n$_:\n" for 0 .. $numOfStates - 1;
print $out "Arcs\n";
for my $state (0 .. $numOfStates - 1) {
    next unless @{ $arcs{$state} };
    print $out ($state == $initial ? 'init -> ' : ''), "n$state -> {", join(',', @{ $arcs{$state} }), "}\n";
}
print $out "Fair\n{", join(',', sort keys %fair), "}\n";
close($out);
print "wrote $uct\n";
