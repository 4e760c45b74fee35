// Billboard transition: the second frame turns in as vertical slats.
void main(){
float t=duration>0.0?clamp(time/duration,0.0,1.0):1.0;
vec2 uv=hlf_texcoord;
float slat=fract(uv.x*8.0);
gl_FragColor=slat<t?texture2D(hl_images[1],uv):texture2D(hl_images[0],uv);
}
