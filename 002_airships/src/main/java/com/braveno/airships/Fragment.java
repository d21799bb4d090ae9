/*
 * Flying debris pieces and wreckage are moved under gravity, emit fire and smoke particles while
 * burning, and are removed on timeout or on touching the first land formation. Wreckage instead
 * settles onto the ground. When it carries a fuze, it explodes when the fuze runs out or when it
 * lands. The combat loop calls tick, and a true result means the fragment should be dropped.
 */
package com.braveno.airships;

import com.braveno.catengine.Img;

public strictfp class Fragment {
    public SpritesheetBundle ssb;
    public Img img;
    public double x, y;
    public double dx, dy;
    public double angle, dangle;
    public int age;
    public int life;
    public int fiery;
    public int smoky;
    public boolean wreckage = false;
    public int fuze = -1;
    public boolean landed = false;

    public Fragment(SpritesheetBundle ssb, Img img, double x, double y, double dx, double dy, double angle, double dangle, int life, int burnAmt) {
        this.ssb = ssb;
        this.img = img;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.angle = angle;
        this.dangle = dangle;
        this.life = life;
        if (burnAmt > 0) {
            // nextInt needs a positive bound, hence the burnAmt guard; burnAmt=10 gives fiery 0..9
            // and smoky 0..34, and low rolls clamp to 0.
            fiery = StrictMath.max(0, AGame.ANIM_R.nextInt(2 * burnAmt) - 10);
            smoky = StrictMath.max(0, AGame.ANIM_R.nextInt(5 * burnAmt) - 15);
        }
    }

    /**
     * This constructor builds non-spinning wreckage; a fuze of -1 means it never explodes.
     */
    public Fragment(SpritesheetBundle ssb, Img img, double x, double y, double dx, double dy, double angle, int life, int burnAmt, int fuze) {
        this.ssb = ssb;
        this.img = img;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.angle = angle;
        this.dangle = 0;
        this.life = life;
        this.wreckage = true;
        this.fuze = fuze;
        if (burnAmt > 0) {
            fiery = StrictMath.max(0, AGame.ANIM_R.nextInt(2 * burnAmt) - 10);
            smoky = StrictMath.max(0, AGame.ANIM_R.nextInt(5 * burnAmt) - 15);
        }
    }

    public boolean tick(int ms, Combat c) {
        age += ms;
        // Gravity adds 0.0005 to dy per millisecond.
        dy += 0.001 * ms / 2.0;
        y += dy * ms;
        x += dx * ms;
        angle += dangle * ms;
        life -= ms;
        // A fuze of 0 explodes on the first tick; negative fuzes are never counted down.
        if (fuze >= 0) {
            fuze -= ms;
            if (fuze <= 0) {
                explode(c);
                return true;
            }
        }

        // Each fire particle costs one fiery unit, at a 1-in-30 chance per tick for wreckage and
        // 1-in-10 for debris.
        if (fiery > 0 && AGame.ANIM_R.nextInt(wreckage ? 30 : 10) == 2) {
            c.particles.add(new Particle(ParticleType.ofName("fire"), x + AGame.ANIM_R.nextDouble() * img.srcWidth, y));
            fiery--;
        }
        // The smoke chance is smoky/30000 for wreckage and smoky/80 otherwise, so it fades as
        // smoky is used up.
        if (AGame.ANIM_R.nextInt(wreckage ? 30000 : 80) < smoky) {
            c.particles.add(new Particle(ParticleType.ofName("smoke"), x + AGame.ANIM_R.nextDouble() * img.srcWidth, y));
            smoky--;
        }

        // Both bottom corners are tested against the first land formation only.
        if (
            c.landFormations.get(0).canParticleStick(x, y + img.srcHeight) ||
            c.landFormations.get(0).canParticleStick(x + img.srcWidth, y + img.srcHeight)
        ) {
            // Ordinary debris vanishes on touching the ground.
            if (!wreckage) {
                return true;
            }
            dx = 0;
            dy = 0;
            // The smaller boundary y is the higher ground, so wreckage rests on the higher of its
            // two corners.
            y = StrictMath.min(
                c.landFormations.get(0).yBoundaryAt(x),
                c.landFormations.get(0).yBoundaryAt(x + img.srcWidth)) -
                img.srcHeight;
            landed = true;
            if (fuze >= 0) {
                explode(c);
                return true;
            }
        }

        return life <= 0;
    }

    public void explode(Combat c) {
        // The scale is in [0.3, 0.9); for example, 0.5 gives n=6 pairs of soot particles.
        double scale = 0.3 + AGame.ANIM_R.nextDouble() * 0.6;
        int n = (int) (12 * scale);
        int explodeX = (int) x;
        int explodeY = (int) y;

        c.blasts.add(new Blast(explodeX, explodeY, scale * 15, scale * 10));

        int parts = 8;
        for (int i = 0; i < parts; i++) {
            c.particles.add(new Particle(ParticleType.ofName("explode_backs"), explodeX, explodeY, scale));
        }

        // A shockwave appears only when the scale is above 0.8.
        parts = scale > 0.8 ? 1 : 0;
        for (int i = 0; i < parts; i++) {
            c.particles.add(new Particle(ParticleType.ofName("shockwave"), explodeX, explodeY, scale));
        }

        parts = n;
        for (int i = 0; i < parts; i++) {
            c.particles.add(new Particle(ParticleType.ofName("small_soot"), explodeX, explodeY));
            c.particles.add(new Particle(ParticleType.ofName("large_soot"), explodeX, explodeY));
        }

        // The bright flash particle is skipped when reduced flashing is on.
        if (!SimplePref.REDUCED_FLASHING.get()) {
            parts = 1;
            for (int i = 0; i < parts; i++) {
                c.particles.add(new Particle(ParticleType.ofName("explode"), explodeX, explodeY, scale));
            }
        }

        parts = 12;
        for (int i = 0; i < parts; i++) {
            c.particles.add(new Particle(ParticleType.ofName("explode_bits"), explodeX, explodeY, scale));
        }

        // The sound receives the fragment's velocity, which is zero for wreckage that exploded on
        // landing.
        c.play(MiscCombatSound.FRAGMENT_EXPLOSION, explodeX, explodeY, dx, dy, false);
    }
}
